package com.normetra.sync

import com.powersync.DatabaseDriverFactory
import com.powersync.PowerSyncDatabase
import java.nio.file.Files

/** Um banco PowerSync de verdade, com o esquema do app, numa pasta temporária apagada no fim. */
suspend fun <T> comBanco(uso: suspend (PowerSyncDatabase) -> T): T {
    val pasta = Files.createTempDirectory("normetra-teste").toFile()
    val banco = PowerSyncDatabase(DatabaseDriverFactory(), EsquemaLocal.schema, "t.db", dbDirectory = pasta.path)
    try {
        return uso(banco)
    } finally {
        banco.close()
        pasta.deleteRecursively()
    }
}
