package com.normetra.operador.pagamento

/**
 * Os dados da maquininha que acompanham o pagamento por cartão.
 *
 * @param bandeira null quando em branco.
 * @param codigoAutorizacao null pelo mesmo motivo.
 */
data class DadosDoCartao(
    val nsu: String,
    val bandeira: String? = null,
    val codigoAutorizacao: String? = null,
) {
    /** Limpa sem inventar: o que veio em branco é ausente, não string vazia. */
    internal fun limpos(): DadosDoCartao = DadosDoCartao(
        nsu = nsu.trim(),
        bandeira = bandeira?.let(::opcional),
        codigoAutorizacao = codigoAutorizacao?.let(::opcional),
    )
}
