package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.estadia.CorrecaoDePlacaViewModel
import com.normetra.operador.estadia.EstadoDaCorrecao
import com.normetra.operador.estadia.EstadoDaTroca
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.TecladoDePlacaNaTela

@Composable
private fun PainelDaCorrecao(
    aoFechar: () -> Unit,
    correcao: CorrecaoDePlacaViewModel,
    estadoDaCorrecao: State<EstadoDaCorrecao>,
) {
    // Reading through the delegate makes the panel recompose whenever EstadoDaCorrecao changes.
    val estado by estadoDaCorrecao
    Painel {
        Cabecalho("Corrigir placa", aoFechar)
        // The current plate row appears only when the state holds an estadia.
        estado.estadia?.let { estadia ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Placa de agora", style = PmType.corpo)
                PlacaOuSemPlaca(estadia.placa)
            }
        }
        estado.aviso?.let { AvisoNeutro(it) }
        estado.concluida?.let { Confirmacao(it) }
        // Copied into a local so the null check below covers the exact value passed to Text.
        val confirmacao = estado.confirmacao
        // After a correction is concluded, or when podeCorrigir is false, neither the review step
        // nor the keyboard is drawn; only the notices above and the error below remain.
        if (estado.concluida == null && estado.podeCorrigir) {
            // A pending confirmation shows the review step; otherwise the new plate is typed.
            if (confirmacao != null) {
                Text(confirmacao, style = PmType.titulo3)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                    verticalAlignment = Alignment.Top,
                ) {
                    BotaoPrimario(
                        rotulo = "Corrigir placa",
                        aoClicar = correcao::Confirmar,
                        modificador = Modifier.weight(1f),
                        carregando = estado.gravando,
                    )
                    // Disabled while gravando, so the review step cannot be left before the save
                    // finishes.
                    BotaoTerciario(
                        rotulo = "Voltar",
                        aoClicar = correcao::Voltar,
                        habilitado = !estado.gravando,
                    )
                }
            } else {
                Rotulo("Placa nova")
                TecladoDePlacaNaTela(
                    teclado = estado.teclado,
                    aoDigitar = correcao::Digitar,
                    aoApagar = correcao::Apagar,
                    aoLimpar = correcao::Limpar,
                    aoAlterarTecla = correcao::AlternarTecla,
                    habilitado = !estado.gravando,
                )
                // The field's action runs Revisar, the same as the button below.
                Campo(
                    rotulo = "Motivo",
                    valor = estado.motivo,
                    aoAlterar = correcao::AtualizarMotivo,
                    aoExecutar = correcao::Revisar,
                    habilitado = !estado.gravando,
                )
                BotaoPrimario("Revisar a correção", correcao::Revisar)
            }
        }
        estado.erro?.let { MensagemDeErro(it) }
    }
}

@Composable
private fun PainelDaTrocaDeVaga(
    estadoDaTroca: State<EstadoDaTroca>,
) {
    val estado by estadoDaTroca
}
