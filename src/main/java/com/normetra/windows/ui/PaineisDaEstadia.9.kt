package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * Painel da edição de UMA entrada.
 *
 * Reusa as PRÓPRIAS escolhas do “Nova entrada” — o mesmo componente Compose — com o
 * [EscolhasDaEntradaViewModel] recebido.
 */
@Composable
fun PainelDaEdicaoDaEntrada(
    aoFechar: () -> Unit,
    escolhas: EscolhasDaEntradaViewModel,
    edicao: EdicaoDaEntradaViewModel = edicaoDaEntrada(),
) {
    val estado by edicao.estado.collectAsStateWithLifecycle()
    // Collected so the grid recomposes on each choice.
    val escolhido by escolhas.estado.collectAsStateWithLifecycle()

    Painel {
        Cabecalho("Editar entrada", aoFechar)

        // A local val lets the null check below smart-cast entrada inside the click lambda.
        val entrada = estado.entrada
        entrada?.let {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PlacaOuSemPlaca(it.placa)
                Text("Ticket ${it.ticket}", style = PmType.codigo)
            }
        }

        estado.aviso?.let { AvisoNeutro(it) }
        estado.concluida?.let { Confirmacao(it) }

        // The form shows only for a loaded, editable entry. Once concluida is set, only the
        // confirmation remains.
        if (entrada != null && estado.podeEditar && estado.concluida == null) {
            estado.restantes?.let { contexto ->
                Text(
                    text = contexto,
                    style = PmType.corpo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // A MESMA grade de linhas do "Nova entrada".
            EscolhasDoVeiculo(
                escolhas = escolhido,
                on = escolhas,
                habilitado = !estado.gravando,
            )

            // Erro fica ACIMA do botão.
            estado.erro?.let { MensagemDeErro(it) }

            // The click reads escolhas.estado.value when it fires, not the escolhido snapshot, so
            // it saves the latest choices. Keying remember on entrada rebuilds the lambda when
            // another entry loads.
            BotaoPrimario(
                titulo = "Salvar",
                gravando = estado.gravando,
                onClick = remember(edicao, escolhas, entrada) {
                    { edicao.salvar(escolhas.estado.value.editado(entrada.veiculo)); Unit }
                },
            )
        }
    }
}
