package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.estorno.EstadoDoEstorno
import com.normetra.operador.estorno.EstornoViewModel
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/** Conteúdo do painel de estorno: a lista de pagamentos ou, com um escolhido, o formulário do estorno. */
@Composable
private fun ColumnScope.conteudoDoEstorno(
    estorno: EstornoViewModel,
    aoFechar: () -> Unit,
    estado: State<EstadoDoEstorno>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title the free width, pushing Fechar to the end of the row.
        Text(
            "Estornar pagamento",
            style = PmType.titulo3,
            modifier = Modifier.weight(1f),
        )
        BotaoTerciario(rotulo = "Fechar", aoAcionar = aoFechar)
    }

    // The notice and confirmation show above both the list and the form.
    val aviso = estado.value.situacao.aviso
    if (aviso != null) {
        AvisoNeutro(aviso)
    }

    estado.value.confirmacao?.let { Confirmacao(it) }

    // Sem pagamento escolhido, lista os pagamentos; com um escolhido, mostra o formulário.
    val escolhido = estado.value.escolhido
    if (escolhido == null) {
        // With an empty list only this message shows, and the loop below draws nothing.
        if (estado.value.pagamentos.isEmpty()) {
            Text(
                "Nenhum pagamento desta estadia no computador.",
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        for (linha in estado.value.pagamentos) {
            LinhaDeLista(
                // Só as linhas estornáveis respondem ao clique.
                aoClicar = if (linha.podeEstornar) {
                    // Keyed on the view model and the row, so the same lambda survives
                    // recomposition while both are unchanged; a changed row gets a new one.
                    remember(estorno, linha) { { estorno.escolher(linha.pagamento.id) } }
                } else {
                    // A null handler leaves the row not clickable.
                    null
                },
            ) {
                Text(
                    "${linha.pagamento.meio} · ${linha.hora}",
                    modifier = Modifier.weight(1f),
                    style = tabular(PmType.corpo),
                )
                ValorEmReais(linha.pagamento.valor, PmType.corpo)
                Text(
                    "disponível ",
                    style = PmType.legenda,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                ValorEmReais(linha.pagamento.disponivel, PmType.corpo)
            }
        }
    } else {
        Text("${escolhido.meio}: até ", style = PmType.corpo)
        ValorEmReais(escolhido.disponivel, PmType.corpo)

        Rotulo("Valor do estorno")
        // The typed amount is passed in centavos.
        ValorEmReais(estado.value.valor.centavos, PmType.valorGrande)

        // The method references are remembered per view model, so each recomposition passes the
        // same instances. Typing is disabled while gravando is true.
        TecladoDeValor(
            aoDigitar = remember(estorno) { estorno::teclarValor },
            aoApagar = remember(estorno) { estorno::apagarValor },
            modifier = Modifier.fillMaxWidth(),
            habilitado = !estado.value.gravando,
        )

        Campo(
            rotulo = "Motivo",
            valor = estado.value.motivo,
            aoAlterar = remember(estorno) { estorno::alterarMotivo },
            aoConcluir = remember(estorno) { estorno::concluirMotivo },
            habilitado = !estado.value.gravando,
        )

        estado.value.erro?.let { MensagemDeErro(it) }

        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // While saving, this button shows loading rather than being disabled, and Voltar below
            // is disabled, so the form cannot be left mid-save.
            BotaoPrimario(
                rotulo = "Estornar",
                aoAcionar = remember(estorno) { estorno::estornarPagamento },
                modifier = Modifier.weight(1f),
                carregando = estado.value.gravando,
            )
            BotaoTerciario(
                rotulo = "Voltar",
                aoAcionar = remember(estorno) { estorno::voltarEstorno },
                habilitado = !estado.value.gravando,
            )
        }
    }
}
