/*
 * Holds the immutable state of the screen that registers a vehicle entry. It covers the plate
 * keypad, the progress and error flags, and the registered stay with what follows it: the occupied
 * spot, the monthly-holder notice and printing. It also carries the reservation, the pending
 * issues and the records already in the yard. Derived getters combine these fields, so the screen
 * reads a single value for each concern: the yard block message, which reservation still applies,
 * the suggested spot and the automatic write-off notice. As a data class it changes through copy,
 * and every getter recomputes from the current fields.
 */
package com.normetra.operador.patio

import com.normetra.dados.AberturaDeEstadia
import com.normetra.dominio.TecladoDePlaca
import com.normetra.operador.mapa.VagaLivre
import com.normetra.operador.mensalista.EntradaDoMensalista
import com.normetra.operador.pendencia.PendenciaDaPlaca
import com.normetra.operador.reserva.ReservaNaEntrada
import com.normetra.ticket.TicketImpresso

/**
 * Estado da entrada na unidade — o teclado, o registro e o que vem depois:
 * a estadia registrada, a vaga ocupada, o aviso de mensalista e a impressão.
 */
data class EstadoDaNovaEntrada(
    val teclado: TecladoDePlaca = TecladoDePlaca(),
    /** Entrada em andamento. */
    val registrando: Boolean = false,
    val erro: String? = null,
    val registrada: AberturaDeEstadia? = null,
    /** A vaga em que o carro estacionou. */
    val vagaRegistrada: VagaLivre? = null,
    /** O aviso de mensalista. */
    val mensalista: EntradaDoMensalista? = null,
    val impressao: EstadoDaImpressao = EstadoDaImpressao(),
    /** A reserva ativa da placa. */
    val reserva: ReservaNaEntrada? = null,
    /** O operador decidiu que a placa não é a da reserva — a sugestão some. */
    val reservaRecusada: Boolean = false,
    /** O ticket registrado que está na tela. */
    val ticketNaTela: TicketImpresso? = null,
    /** As pendências operacionais da placa. */
    val pendencias: List<PendenciaDaPlaca> = emptyList(),
    /** Os registros da placa que ainda estão no pátio; com algum, a entrada fica bloqueada. */
    val noPatio: List<RegistroNoPatio> = emptyList(),
    val acaoPedida: AcaoPedida? = null,
    val acesso: EntradaNoPatio = EntradaNoPatio.VERIFICANDO,
) {
    val avisoDoAcesso: String? get() = acesso.aviso
    /**
     * Any record in the yard blocks the entry, whatever it describes; an empty list allows
     * registering.
     */
    val bloqueadaNoPatio: Boolean get() = noPatio.isNotEmpty()

    /** O aviso de que a placa já está no pátio, com a descrição de cada registro. */
    val avisoDaPlacaNoPatio: String?
        get() = if (noPatio.isNotEmpty()) {
            // Example: two records described "A" and "B" give "Esta placa já está no pátio: A; B.
            // Não é possível registrar de novo."
            noPatio.joinToString(
                separator = "; ",
                prefix = "Esta placa já está no pátio: ",
                postfix = ". Não é possível registrar de novo.",
            ) { it.descricao }
        } else {
            null
        }

    /** A reserva da entrada — descartada quando o operador a recusou. */
    val reservaDaEntrada: ReservaNaEntrada?
        get() = if (reservaRecusada) null else reserva

    /** A vaga a sugerir: a reservada vale mais que a fixa do mensalista. */
    val vagaSugerida: String?
        get() = reservaDaEntrada?.vagaId ?: mensalista?.vagaFixaId

    /** A vaga sugerida veio da reserva. */
    val vagaSugeridaDaReserva: Boolean get() = reservaDaEntrada?.vagaId != null

    /** Só enquanto não há entrada em andamento. */
    val permiteAtualizar: Boolean get() = !registrando

    /** O aviso da baixa automática do mensalista na entrada. */
    val avisoDaBaixa: String?
        get() = if (registrada?.baixaNaEntrada == true) {
            "Mensalista: entrada registrada com baixa. Na saída, é só liberar."
        } else {
            // This is also null when nothing is registered yet, because a null registrada makes
            // the comparison with true fail.
            null
        }
}
