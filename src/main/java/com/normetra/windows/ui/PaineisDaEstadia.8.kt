package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.estadia.MudancaPossivel
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/** Painel de mudança da estadia: só os botões que a permissão do papel autoriza. */
@Composable
private fun PainelDaMudanca(
    aoFechar: () -> Unit,
    possiveis: List<MudancaPossivel>,
    somente: MudancaPossivel? = null,
    mudanca: MudancaDaEstadiaViewModel,
) {
    val estado = mudanca.estado.collectAsState()

    Painel {
        // The title uses the label of the single change when one is given, otherwise the generic
        // title.
        Cabecalho(somente?.rotulo ?: "Mudança da estadia", aoFechar)
        estado.value.estadia?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlacaOuSemPlaca(it.placa)
                estado.value.entrada?.let { entrada ->
                    Text("Entrada $entrada", style = PmType.corpo.tabular())
                }
            }
        }
        estado.value.aviso?.let { AvisoNeutro(it) }
        estado.value.concluida?.let { Confirmacao(it) }

        // Shown only when the state offers changes but the role-filtered list is empty; if the
        // state offers none, no notice appears.
        if (estado.value.possiveis.isNotEmpty() && possiveis.isEmpty()) {
            AvisoNeutro("Seu papel nesta unidade não permite esta mudança.")
        }

        // Once a change has concluded, the reason field and buttons are hidden, so the same panel
        // cannot submit a second change.
        if (possiveis.isNotEmpty() && estado.value.concluida == null) {
            // O aviso das devoluções só aparece quando alguma mudança devolve pagamento.
            if (possiveis.any { it.devolvePagamento }) {
                estado.value.avisoDasDevolucoes?.let { AvisoNeutro(it) }
            }

            Campo(
                rotulo = "Motivo",
                valor = estado.value.motivo,
                aoMudar = remember(mudanca) { mudanca::mudarMotivo },
                ativo = !estado.value.gravando,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            ) {
                // All buttons share the single saving flag, so any save shows progress on every
                // button.
                possiveis.forEach { mudancaPossivel ->
                    BotaoPrimario(
                        texto = mudancaPossivel.rotulo,
                        aoClicar =
                            when (mudancaPossivel) {
                                // Keyed on the view model, so each button keeps the same function
                                // reference across recompositions and gets a new one only when the
                                // view model changes.
                                MudancaPossivel.CANCELAR -> remember(mudanca) { mudanca::cancelar }
                                MudancaPossivel.MARCAR_EVASAO -> remember(mudanca) { mudanca::marcarEvasao }
                                MudancaPossivel.REABRIR -> remember(mudanca) { mudanca::reabrir }
                            },
                        emProgresso = estado.value.gravando,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        // The error stays outside the form so it still shows after a change has concluded.
        estado.value.erro?.let { MensagemDeErro(it) }
    }
}
