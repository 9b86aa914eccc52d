package com.normetra.operador.vistoria

/**
 * As informações que o operador digita junto com as fotos: quilometragem, nível de
 * combustível, objetos declarados e observação.
 *
 * Todos os campos são opcionais; quem não preenche fica com `null`.
 */
public data class DadosDaVistoria(
    val quilometragem: Int? = null,
    val combustivel: NivelDeCombustivel? = null,
    val objetosDeclarados: String? = null,
    val observacao: String? = null,
) {
    init {
        // Zero is accepted; only negative readings fail.
        require(quilometragem == null || quilometragem >= 0) {
            "quilometragem negativa"
        }
        // Text fields must be null rather than blank, so an untouched field never arrives as an
        // empty or whitespace-only string.
        require(objetosDeclarados.eTextoValido() && observacao.eTextoValido()) {
            "texto vazio ou longo demais"
        }
    }

    public companion object {
        /** Limite de tamanho dos textos digitados pelo operador. */
        public const val MAXIMO_DO_TEXTO: Int = 2000

        private fun String?.eTextoValido(): Boolean =
            this == null || (isNotBlank() && length <= MAXIMO_DO_TEXTO)
    }
}
