package com.normetra.operador.impressao

import com.normetra.ticket.DocumentoImpresso

/**
 * Imprime direto pela rede quando o id da impressora é um endereço de rede; o resto vai à plataforma.
 */
class ComAImpressoraDeRede(
    private val plataforma: ImpressoraDeTicket,
    private val rede: ImpressoraDeRede,
) : ImpressoraDeTicket {
    /**
     * The list comes only from the platform. The network route is chosen per print from the id.
     */
    override suspend fun disponiveis(): List<ImpressoraConhecida> = plataforma.disponiveis()

    override suspend fun imprimir(
        documento: DocumentoImpresso,
        impressora: ImpressoraConhecida,
    ): ResultadoDaImpressao {
        // Ids that doId cannot read as an address go to the platform unchanged.
        val endereco = EnderecoDeRede.doId(impressora.id) ?: return plataforma.imprimir(documento, impressora)

        return rede.imprimir(documento, endereco, impressora.papel)
    }
}
