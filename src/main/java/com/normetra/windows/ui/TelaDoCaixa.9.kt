package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.caixa.EstadoDoMovimento
import com.normetra.operador.caixa.MovimentoDoCaixaViewModel
import com.normetra.operador.caixa.TipoDeMovimento
import com.normetra.operador.documento.EstadoDaImpressaoDoServidor
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/** Le o valor atual do estado do movimento. */
private fun valorDoEstadoDoMovimento(estado: State<EstadoDoMovimento>): EstadoDoMovimento = estado.value

/**
 * O corpo do registro: os tipos de movimento, o valor, o motivo, as
 * mensagens, a impressao do comprovante e a acao conforme o tipo.
 */
@Composable
private fun FormularioDoMovimentoConteudo(
    movimento: MovimentoDoCaixaViewModel,
    comprovante: ImpressaoDoServidorViewModel,
    aoFechar: () -> Unit,
    estado: State<EstadoDoMovimento>,
    painel: ColumnScope,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One button per movement type, each taking an equal share of the row. The chosen type is
        // drawn as primary and the rest as secondary. All are disabled while saving, so the type
        // cannot change mid-save.
        TipoDeMovimento.entries.forEach { tipo ->
            if (tipo == valorDoEstadoDoMovimento(estado).tipo) {
                BotaoPrimario(
                    texto = tipo.rotulo,
                    aoClicar = { movimento.escolherTipo(tipo) },
                    modificador = Modifier.weight(1f),
                    habilitado = !valorDoEstadoDoMovimento(estado).gravando,
                )
            } else {
                BotaoSecundario(
                    texto = tipo.rotulo,
                    aoClicar = { movimento.escolherTipo(tipo) },
                    modificador = Modifier.weight(1f),
                    habilitado = !valorDoEstadoDoMovimento(estado).gravando,
                )
            }
        }
        BotaoTerciario("Fechar", aoFechar)
    }

    Rotulo("Valor")
    // State is read through State.value inside the composable, so any change to the movement
    // recomposes this form.
    val valorDigitado = valorDoEstadoDoMovimento(estado).valor
    ValorEmReais(
        centavos = valorDigitado.centavos,
        estilo = PmType.valorGrande,
    )
    // The keypad sends single digits to the view model instead of editing text. It is locked while
    // saving so the amount being recorded stays fixed.
    TecladoDeValor(
        aoDigitarDigito = { movimento.digitarValor(it) },
        aoApagarDigito = { movimento.apagarValor() },
        modificador = Modifier.fillMaxWidth(),
        habilitado = !valorDoEstadoDoMovimento(estado).gravando,
    )

    val motivo = valorDoEstadoDoMovimento(estado).motivo
    Campo(
        rotulo = "Motivo",
        valor = motivo,
        aoAlterar = { movimento.alterarMotivo(it) },
        aoSair = { movimento.limparMotivo() },
        habilitado = !valorDoEstadoDoMovimento(estado).gravando,
    )

    // Error and confirmation each appear only when non-null, and both may show at once.
    valorDoEstadoDoMovimento(estado).erro?.let { MensagemDeErro(it) }
    valorDoEstadoDoMovimento(estado).confirmacao?.let {
        Confirmacao(it)
    }
    BotaoDeImpressaoDoServidor(
        viewModel = comprovante,
        rotulo = "Imprimir comprovante (2 vias)",
        false,
    )
    // The label comes from state, so the main action follows the chosen type.
    BotaoPrimario(
        texto = valorDoEstadoDoMovimento(estado).rotuloDaAcao,
        aoClicar = { movimento.executarAcao() },
        carregando = valorDoEstadoDoMovimento(estado).gravando,
    )
}

/** Le o valor atual do estado da impressao. */
private fun valorDaImpressao(impressao: State<EstadoDaImpressaoDoServidor>): EstadoDaImpressaoDoServidor =
    impressao.value
