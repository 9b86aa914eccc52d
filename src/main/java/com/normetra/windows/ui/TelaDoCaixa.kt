package com.normetra.windows.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint

import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.MovimentoDoCaixaViewModel
import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.tema.ComposicaoForaDaCobertura

/**
 * Cash screen of the unit. Value keys go either to the cash movement being entered or to the
 * opening amount of the cash register itself.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDoCaixa(
  moldura: MolduraDaUnidade,
  tela: Tela.Caixa,
  caixa: CaixaViewModel,
  movimento: MovimentoDoCaixaViewModel,
  comprovanteDoFechamento: ImpressaoDoServidorViewModel<String>,
  comprovanteDoMovimento: ImpressaoDoServidorViewModel<String>,
  extras: @Composable ColumnScope.() -> Unit = {},
) {
  val estado by caixa.estado.collectAsState()
  val recusas by caixa.avisos.collectAsState()
  val estadoDoMovimento by movimento.estado.collectAsState()
  var movimentando by remember { mutableStateOf(false) }
  // Destino das teclas de valor: o movimento em curso ou o valor do próprio caixa.
  val valor =
    when {
      // Checked first, so a movement in progress takes the value keys even when the register would
      // also accept a typed amount.
      movimentando -> AlvoDoValor(movimento::teclar, movimento::apagar, movimento::registrar)
      TeclasDoCaixa.digitaOValor(estado) ->
        AlvoDoValor(caixa::teclar, caixa::apagar, { acaoAbrirCaixa(caixa, estado) })
      else -> null
    }
  // Rebuilt only when the target changes. Returns true only for keys that Teclas.doValor maps to a
  // command, so other keys fall through; with no target, every key is declined.
  val aoTeclar: (KeyEvent) -> Boolean = remember(valor) {
    { evento ->
      if (valor == null) false
      else
        Teclas.doValor(evento.key, evento.utf16CodePoint.toChar())?.also { comando ->
          aplicar(comando, valor)
        } != null
    }
  }
  TelaDaUnidade(moldura, tela, "Caixa", estado.permiteAtualizar, aoTeclar = aoTeclar) {
    conteudoDaTela(
      caixa = caixa,
      comprovanteDoFechamento = comprovanteDoFechamento,
      tela = tela,
      moldura = moldura,
      recusas = recusas,
      estado = estado,
      extras = extras,
      movimento = movimento,
      comprovanteDoMovimento = comprovanteDoMovimento,
      estadoDoMovimento = estadoDoMovimento,
      movimentando = movimentando,
    )
  }
}

private const val FUNDO_DA_UNIDADE = "O caixa da unidade vale para todos os computadores, celulares e operadores. Informe o fundo de troco que está na gaveta; pode ser R$ 0,00. Abrir precisa de internet."

private const val ABRIR_CAIXA_DA_UNIDADE = "Abrir caixa da unidade"

private const val FUNDO_DE_TROCO = "Informe o fundo de troco que está na gaveta. Pode ser R$ 0,00."

private const val FECHA_NO_PAINEL = "O caixa da unidade é fechado no painel, em Caixas."
