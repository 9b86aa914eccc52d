package com.normetra.dados

/** Por onde a retirada foi pedida. */
enum class OrigemDoPedido(val valor: String) {
    /**
     * Use valor, not name, as the text form, since the names are uppercase.
     */
    BALCAO("balcao"),
    TOTEM("totem"),
    CLIENTE_QR("cliente_qr"),
    APP("app"),
}
