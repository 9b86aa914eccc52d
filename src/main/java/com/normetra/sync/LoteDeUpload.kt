package com.normetra.sync

import com.powersync.db.crud.CrudEntry
import kotlinx.serialization.json.JsonObject

/** Um lote já montado e o corpo do pedido. */
class LoteDeUpload(val operacoes: List<CrudEntry>, val corpo: JsonObject)
