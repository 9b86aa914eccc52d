@file:JvmName("MudancaDaEstadiaViewModelKt")

package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia

/**
 * These texts are shown to the operator as they are. CONCLUIDAS maps each finished change to
 * CANCELADA, REABERTA or EVADIDA_REGISTRADA.
 */
private const val TRANSICAO = "A estadia mudou de status. Confira e tente de novo."

private const val PLACA_NO_PATIO =
    "Esta placa já está no pátio em outro registro. Não é possível reabrir esta estadia."

private const val CANCELADA = "Estadia cancelada."

private const val REABERTA = "Estadia reaberta: o carro volta ao pátio."

private const val EVADIDA_REGISTRADA =
    "Evasão registrada: o carro sai do pátio e o servidor abre a pendência da placa."

private const val ERRO_AO_GRAVAR = "Não foi possível gravar no aparelho. Tente de novo."

private const val INFORME_O_MOTIVO = "Informe o motivo: cancelamento, reabertura e evasão sempre têm motivo."

private const val FORA_DO_APARELHO = "Esta estadia não está mais no aparelho."

private const val SOMENTE_LEITURA =
    "Rede em modo somente leitura. A estadia não pode ser cancelada, reaberta nem marcada como evadida."

private const val SEM_PERMISSAO =
    "Seu papel nesta unidade não permite cancelar, reabrir nem marcar evasão desta estadia."

/**
 * These states are final. A cancelled stay is never reopened, and an evaded stay is never
 * cancelled or reopened. Reopening starts only from ENCERRADA.
 */
private const val JA_CANCELADA = "Estadia cancelada não é reaberta."

private const val EVADIDA = "Estadia evadida não é cancelada nem reaberta."

/** Conclusão de cada [MudancaPossivel] — o nome do efeito, não a ação do operador. */
private val CONCLUIDAS: Map<MudancaPossivel, String> =
    mapOf(
        MudancaPossivel.CANCELAR to CANCELADA,
        MudancaPossivel.REABRIR to REABERTA,
        MudancaPossivel.MARCAR_EVASAO to EVADIDA_REGISTRADA,
    )

/** Status (valor gravado) a partir dos quais a estadia pode ser cancelada. */
private val PODE_CANCELAR: List<String> = StatusDaEstadia.NO_PATIO.map { it.valor }
