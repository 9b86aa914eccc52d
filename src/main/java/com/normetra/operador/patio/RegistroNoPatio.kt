package com.normetra.operador.patio

import com.normetra.operador.texto.NumeroDoTicket

/**
 * Um registro de entrada no pátio, encontrado pela placa: o que basta para a
 * tela saber como ele se apresenta e que ações aceita.
 */
data class RegistroNoPatio(
    val estadiaId: String,
    val numeroTicket: String?,
    val entrada: String,
    val outroAparelho: Boolean,
    /** Paga e ainda aguardando a entrega do veículo. */
    val paga: Boolean = false,
    /** Marcado como repetição de outra estadia. */
    val repetido: Boolean = false,
    /** O veículo é de mensalista; na descrição, prevalece sobre [paga]. */
    val mensalista: Boolean = false,
) {
    val ticket: String get() = NumeroDoTicket.naTela(numeroTicket)

    /** O texto que a linha da lista mostra para este registro. */
    val descricao: String
        get() {
            val contexto = buildList {
                if (outroAparelho) add("outro aparelho")
                // When both flags are set, only "mensalista" appears.
                if (mensalista) add("mensalista") else if (paga) add("pago, aguardando a entrega")
                if (repetido) add("marcado como registro repetido")
            }
            // With no marks, nothing is appended. With outroAparelho and repetido: " (outro
            // aparelho; marcado como registro repetido)".
            val marcas = contexto.takeIf { it.isNotEmpty() }?.joinToString("; ", " (", ")").orEmpty()
            // A null ticket number falls back to the QR text.
            val quem = numeroTicket?.let { "ticket $it" } ?: "Ticket criado pelo QR"
            return "$quem, entrada $entrada$marcas"
        }

    /** As ações oferecidas; cancelar o registro repetido só vale para um registro repetido. */
    val acoes: List<AcaoNoRegistro>
        get() = AcaoNoRegistro.entries.filterNot {
            // Every other action is always kept, in enum declaration order.
            it == AcaoNoRegistro.CANCELAR_O_REGISTRO_REPETIDO && !repetido
        }
}
