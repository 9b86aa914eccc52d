package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.operador.caixa.EtapaDaTroca
import com.normetra.operador.caixa.LinhaDoMovimento
import com.normetra.operador.caixa.MovimentoDoCaixaViewModel
import com.normetra.operador.caixa.TipoDeMovimentoDoCaixa
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType

/**
 * Formulário de sangria ou suprimento, dentro de um [Painel].
 */
@ComposicaoForaDaCobertura
@Composable
private fun FormularioDoMovimento(
    movimento: MovimentoDoCaixaViewModel,
    comprovante: ImpressaoDoServidorViewModel<String?>,
    aoFechar: () -> Unit,
) {
    val estado by movimento.estado.collectAsState()

    Painel {
        Text(
            text = when (estado.tipo) {
                TipoDeMovimentoDoCaixa.SUPRIMENTO -> "Registrar suprimento"
                // A null tipo also titles the panel as a sangria, but neither segmented button
                // shows as selected until the operator picks one.
                TipoDeMovimentoDoCaixa.SANGRIA, null -> "Registrar sangria"
            },
            style = PmType.titulo,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = "Os valores em uso ficam neste computador",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )

        SegmentedButton(
            label = "Sangria",
            selecionado = estado.tipo == TipoDeMovimentoDoCaixa.SANGRIA,
            aoSelecionar = { movimento.informarTipo(TipoDeMovimentoDoCaixa.SANGRIA) },
        )
        SegmentedButton(
            label = "Suprimento",
            selecionado = estado.tipo == TipoDeMovimentoDoCaixa.SUPRIMENTO,
            aoSelecionar = { movimento.informarTipo(TipoDeMovimentoDoCaixa.SUPRIMENTO) },
        )

        CampoEmReais(
            label = "Valor",
            valor = estado.valorEmReais,
            aoMudar = movimento::informarValor,
            mensagemDeErro = estado.mensagemDoValor,
        )
        CampoDeTexto(
            label = "Motivo",
            valor = estado.motivo,
            aoMudar = movimento::informarMotivo,
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            text = "Registrar abre o comprovante da retirada para a inspeção antes do dinheiro sair. " +
                "Sem impressora, imprime-se na rede de impressão.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )

        // Shows the state of the server print started by registrar, next to any save error.
        AvisoDaImpressaoDoServidor(estado = estado.impressaoDoComprovante)
        estado.erro?.let { Erro(mensagem = it) }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel is disabled while saving, so the panel cannot be closed with a registration
            // still in flight.
            BotaoTerciario("Cancelar", aoClicar = aoFechar, habilitado = !estado.gravando)
            BotaoPrimario(
                label = if (estado.gravando) "Registrando…" else "Registrar",
                aoClicar = { movimento.registrar(comprovante::imprimir) },
                habilitado = estado.podeRegistrar,
            )
        }
    }
}

/**
 * Uma linha do extrato do movimento do caixa, dentro de [LinhaDeLista]: rótulo,
 * hora e motivo, o valor e, quando houver, o botão do comprovante.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDoMovimentoNaLista(
    linha: LinhaDoMovimento,
    comprovante: ImpressaoDoServidorViewModel<String?>,
) {
    val impressao by comprovante.estado.collectAsState()

    LinhaDeLista {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = "${linha.rotulo} · ${linha.hora}",
                style = PmType.corpo.tabular(),
                fontWeight = FontWeight.Medium,
            )
            Text(
                text = linha.motivo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpoSm,
            )
        }

        ValorEmReais(linha.valor, PmType.corpo)

        if (linha.temComprovante) {
            // Every row shares the same comprovante view model, so while any print is busy, the
            // receipt button is disabled on all rows, not only the one clicked.
            BotaoTerciario(
                label = "Imprimir comprovante (2 vias)",
                aoClicar = { comprovante.imprimir(linha.id) },
                habilitado = !impressao.ocupado,
            )
        }
    }
}

/**
 * A troca de operador em duas etapas: a contagem do caixa de quem sai e a
 * abertura do caixa de quem entra.
 */
@ComposicaoForaDaCobertura
@Composable
private fun TrocaDeOperador(
    estado: EstadoDoCaixa,
    caixa: CaixaViewModel,
) {
    // Only ABERTURA shows step 2; every other etapa falls through to the count of the outgoing
    // operator's cash.
    when (estado.etapaDaTroca) {
        EtapaDaTroca.ABERTURA -> {
            Rotulo(text = "Troca de operador · etapa 2 de 2")
            Abertura(
                estado = estado,
                caixa = caixa,
                titulo = "Abrir o seu caixa",
                acao = "Fechar o anterior e abrir o meu",
            )

            // Going back is blocked while saving, so the step cannot change under a pending
            // close-and-open.
            BotaoTerciario(
                label = "Voltar à contagem",
                aoClicar = caixa::voltarAContagem,
                habilitado = !estado.gravando,
            )
        }

        else -> {
            Rotulo(text = "Troca de operador · etapa 1 de 2")
            Fechamento(
                estado = estado,
                caixa = caixa,
                acao = "Confirmar contagem do caixa anterior",
            )
        }
    }
}
