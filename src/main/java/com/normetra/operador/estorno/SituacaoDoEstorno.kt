package com.normetra.operador.estorno

/**
 * Se o operador pode estornar pagamento, com o aviso a mostrar quando não pode.
 */
enum class SituacaoDoEstorno(val aviso: String?) {
    /**
     * Only blocked states carry a warning; VERIFICANDO and LIBERADO show nothing.
     */
    VERIFICANDO(null),
    LIBERADO(null),
    SOMENTE_LEITURA("Rede em modo somente leitura. Estornos estão bloqueados."),
    SEM_PERMISSAO("Seu papel nesta unidade não permite estornar pagamento."),
}
