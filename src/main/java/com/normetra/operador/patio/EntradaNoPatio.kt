package com.normetra.operador.patio

/**
 * Em que pé está a entrada para este usuário.
 *
 * Traz o aviso a mostrar, quando houver, e decide se o registro é permitido.
 */
enum class EntradaNoPatio(val aviso: String?) {
    /** A permissão ainda está sendo lida. */
    VERIFICANDO(null),

    /**
     * Granted and writable, so no warning.
     */
    LIBERADA(null),

    /** Rede em modo somente leitura. */
    SOMENTE_LEITURA("Rede em modo somente leitura. Novas entradas estão bloqueadas."),

    /** Negado pelo papel do usuário nesta unidade. */
    SEM_PERMISSAO("Seu papel nesta unidade não permite registrar entrada.");

    /**
     * Only LIBERADA allows registering, so nothing registers while the permission is still being
     * read.
     */
    val podeRegistrar: Boolean get() = this == LIBERADA
}
