package com.normetra.operador.fila

import com.normetra.dados.AtendenteNaVez
import com.normetra.dados.ModoDaVez
import com.normetra.dados.RegraDaVez
import com.normetra.dados.StatusDaVez
import com.normetra.dados.StatusDoPedido
import com.normetra.operador.texto.nomeCurto
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Regra da vez no rodizio, vista por um operador.
 *
 * Funcao pura nas leituras (recebe o estado de fora, nao acessa banco).
 * Guarda [usuarioId], o operador que consulta, que define o que e "a sua" vez.
 */
class Rodizio(
    /** Operador que consulta. */
    private val usuarioId: String,
) {

    /** Diz de quem e a vez num pedido; null = a vez nao governa o pedido. */
    fun vezDoPedido(
        pedidoDaFila: PedidoDaFila,
        regra: RegraDaVez,
        agora: Instant,
    ): VezDoPedido? {
        val pedido = pedidoDaFila.pedido
        // Only a SOLICITADO, non-training order in RODIZIO mode has a turn; anything else returns
        // null, so no turn is shown.
        if (regra.modo != ModoDaVez.RODIZIO ||
            pedido.status != StatusDoPedido.SOLICITADO || pedido.treinamento
        ) {
            return null
        }

        val atribuidoA = pedido.atribuidoA ?: return VezDoPedido.Livre
        if (atribuidoA != usuarioId) {
            return VezDoPedido.DeOutro(pedidoDaFila.detalhes?.naVezDe)
        }

        // A missing atualizadoEm counts as zero elapsed, giving the full deadline. With a 60 s
        // deadline and 75 s elapsed, the remainder clamps to zero, which Sua reads as expired.
        val decorrido = pedido.atualizadoEm?.let { agora - it } ?: Duration.ZERO
        return VezDoPedido.Sua(
            restante = (regra.prazoDeAceite - decorrido).coerceAtLeast(Duration.ZERO),
        )
    }

    /**
     * O estado para a tela, montado a partir dos atendentes no rodizio, dos
     * pedidos e do que a tela consegue mudar.
     */
    fun estado(
        atendentes: List<AtendenteNaVez>,
        pedidos: List<PedidoDaFila>,
        regra: RegraDaVez,
        podeMudar: Boolean,
        gravando: Boolean,
    ): EstadoDaVez {
        // Training orders never count as a task in progress.
        val emTarefa = pedidos.any { it.pedido.aceitoPor == usuarioId && !it.pedido.treinamento }
        val naTela = atendentes.map { atendente ->
            // Disponivel + tarefa em curso = em manobra de fato.
            val status = if (atendente.usuarioId == usuarioId && emTarefa &&
                atendente.status == StatusDaVez.DISPONIVEL
            ) {
                StatusDaVez.EM_MANOBRA
            } else {
                atendente.status
            }

            AtendenteNaTela(
                nome = nomeCurto(atendente.nome, atendente.email) ?: "Atendente",
                status = status,
                voce = atendente.usuarioId == usuarioId,
            )
        }

        // Null when the operator is not among the attendants; acoes then offers only
        // FICAR_DISPONIVEL.
        val minha = naTela.firstOrNull { it.voce }?.status
        // Position is 1-based among DISPONIVEL attendants in list order. Third available gives 3;
        // not available gives null.
        val disponiveis = naTela.filter { it.status == StatusDaVez.DISPONIVEL }
        val modo = regra.modo

        return EstadoDaVez(
            modo = modo,
            minha = minha,
            posicao = (disponiveis.indexOfFirst { it.voce } + 1).takeIf { it > 0 },
            atendentes = naTela,
            acoes = if (podeMudar) acoes(minha, emTarefa) else emptyList(),
            gravando = gravando,
        )
    }

    /** Quais controles da vez o operador ve, conforme o seu estado. */
    private fun acoes(minha: StatusDaVez?, emTarefa: Boolean): List<AcaoDaVez> {
        // The null check must stay first, since the later branches compare minha directly.
        return when {
            // Nem entrou no rodizio: o unico estado util e entrar nele.
            minha == null -> listOf(AcaoDaVez.FICAR_DISPONIVEL)
            // Durante uma tarefa, o que o operador enxerga e SAIR da vez.
            emTarefa && minha == StatusDaVez.EM_MANOBRA -> listOf(AcaoDaVez.SAIR_DA_VEZ)
            // Aguardando uma proxima vaga: pausa ou sai da vez.
            minha == StatusDaVez.DISPONIVEL -> listOf(AcaoDaVez.PAUSAR, AcaoDaVez.SAIR_DA_VEZ)
            // Em pausa/offline: e preciso voltar antes de pegar alguma coisa.
            else -> listOf(AcaoDaVez.FICAR_DISPONIVEL, AcaoDaVez.SAIR_DA_VEZ)
        }
    }
}
