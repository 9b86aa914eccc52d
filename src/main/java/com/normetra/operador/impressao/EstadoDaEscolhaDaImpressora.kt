package com.normetra.operador.impressao

/** O que a tela de escolha mostra: a busca, a lista e os erros. [erroDaRede] é a validação do que o
 *  operador digitou no campo de rede. [erroAoPublicar] é quando o OK falha ao gravar a escolha. */
data class EstadoDaEscolhaDaImpressora(
    val buscando: Boolean = true,
    val disponiveis: List<ImpressoraConhecida> = emptyList(),
    val escolhida: ImpressoraConhecida? = null,
    val ipDaRede: String = "",
    val portaDaRede: String = "9100",
    val erroDaRede: String? = null,
    val erroAoPublicar: String? = null,
) {
    /** Verdadeiro só quando a busca terminou sem achar nada: durante a busca é prematuro concluir. */
    val nenhumaDisponivel: Boolean get() = !buscando && disponiveis.isEmpty()

    /** Se a escolhida é uma impressora de rede, isto é, se o id dela se lê como endereço de rede. */
    val redeEscolhida: Boolean get() = escolhida?.let { EnderecoDeRede.doId(it.id) } != null
}
