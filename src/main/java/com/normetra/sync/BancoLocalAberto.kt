package com.normetra.sync

import com.powersync.PowerSyncDatabase

/**
 * O banco local já aberto e, quando a abertura guardou um banco que não dava mais para abrir, a
 * [quarentena] dele.
 */
class BancoLocalAberto(
    val banco: PowerSyncDatabase,
    val quarentena: BancoEmQuarentena? = null,
)
