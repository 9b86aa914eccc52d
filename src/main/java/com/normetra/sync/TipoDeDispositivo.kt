package com.normetra.sync

/**
 * Que tipo de máquina é esta.
 */
enum class TipoDeDispositivo(val valor: String) {
    /**
     * Each valor is the constant name in lowercase, e.g. SERVIDOR_LOCAL is servidor_local.
     */
    POS("pos"),
    CELULAR("celular"),
    TABLET("tablet"),
    PC("pc"),
    TOTEM("totem"),
    SERVIDOR_LOCAL("servidor_local"),
    PAINEL_TV("painel_tv"),
}
