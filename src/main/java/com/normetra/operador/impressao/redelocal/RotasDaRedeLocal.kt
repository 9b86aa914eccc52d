package com.normetra.operador.impressao.redelocal

/** As rotas do servidor da rede local. */
object RotasDaRedeLocal {
    /**
     * Every route sits under the /v1 prefix.
     */
    const val CONVITE = "/v1/pareamento"
    const val PAREAR = "/v1/parear"
    const val IMPRIMIR = "/v1/imprimir"
    const val PING = "/v1/ping"
}
