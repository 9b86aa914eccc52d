/*
 * Holds the inspection form's fields as typed and converts them to and from DadosDaVistoria,
 * parsing the mileage text into a number and turning blank text into null.
 */
package com.normetra.operador.vistoria

/** Os 4 campos da vistoria, como o operador vê no formulário. */
data class CamposDaVistoria(
    val quilometragem: String = "",
    val combustivel: NivelDeCombustivel? = null,
    val objetosDeclarados: String = "",
    val observacao: String = "",
) {
    private val quilometragemDigitada: String? = quilometragem.trim().takeIf {it.isNotEmpty() }
    /**
     * Only all-digit text counts, so "-5" or "1.000" fail, and an all-digit value above
     * Int.MAX_VALUE also fails because toIntOrNull returns null.
     */
    private val quilometragemLida: Int? =
        quilometragemDigitada.takeIf {it?.all { c -> c in '0'..'9' } == true }?.toIntOrNull()

    /**
     * Prefills the form from stored data, showing each missing value as empty text.
     */
    constructor(dados: DadosDaVistoria) : this(
        dados.quilometragem?.toString() ?: "",
        dados.combustivel,
        dados.objetosDeclarados.orEmpty(),
        dados.observacao.orEmpty(),
    )

    /** Mensagem quando a quilometragem digitada não vira um número válido; `null` quando está vazia ou válida. */
    val erroDaQuilometragem: String?
        get() = when {
            quilometragemDigitada == null -> null
            quilometragemLida != null -> null
            else -> "Digite a quilometragem só com números, até 2.147.483.647."
        }

    /**
     * An invalid mileage becomes null here, exactly as an empty field does, so only
     * erroDaQuilometragem tells the two apart.
     */
    val dados: DadosDaVistoria
        get() = DadosDaVistoria(
            quilometragemLida,
            combustivel,
            objetosDeclarados.preenchido(),
            observacao.preenchido(),
        )

    private fun String.preenchido() = trim().takeIf {it.isNotEmpty() }
}
