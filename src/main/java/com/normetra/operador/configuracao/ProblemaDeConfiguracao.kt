package com.normetra.operador.configuracao

/** Um item reprovado na validação: qual é, onde tentaram definir e qual era o problema. */
data class ProblemaDeConfiguracao(val item: ItemDeConfiguracao, val motivo: MotivoDoProblema) {
    /**
     * Example: "URL da API: falta (propriedade normetra.api.url ou variável NORMETRA_API_URL)".
     */
    val texto: String
        get() =
            "${item.descricao}: ${motivo.texto} " +
                "(propriedade ${item.propriedade} ou variável ${item.variavelDeAmbiente})"
}
