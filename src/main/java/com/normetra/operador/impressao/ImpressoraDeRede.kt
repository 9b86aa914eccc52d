package com.normetra.operador.impressao

import com.normetra.ticket.DocumentoImpresso

/** Prefixo dos IDs das impressoras de rede. */
private const val PREFIXO_DO_ID = "rede:"

/** Um endereço de IPv4 tem quatro partes. */
private const val PARTES_DO_IPV4 = 4

/** O maior valor de uma parte de um IPv4. */
private const val MAIOR_PARTE_DO_IPV4 = 255

/** Cada parte do IP cabe em até três dígitos (`192`, `168`, `1`, `9`). */
private const val DIGITOS_DA_PARTE_DO_IPV4 = 3

/** A faixa de portas TCP aceitas. */
internal val FAIXA_DA_PORTA = 1..65_535

/** A mensagem de quando o endereço de rede digitado não é válido. */
const val ERRO_DO_ENDERECO_DE_REDE =
    "Confira o IP (como 192.168.0.50) e a porta (de 1 a 65535) da impressora."

/**
 * A impressora de **rede**: cada tentativa devolve um [ResultadoDaImpressao].
 */
interface ImpressoraDeRede {
    /**
     * Manda o [documento] ao [endereco], para a largura de [papel].
     */
    suspend fun imprimir(
        documento: DocumentoImpresso,
        endereco: EnderecoDeRede,
        papel: LarguraDoPapel,
    ): ResultadoDaImpressao
}
