package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// Sheet for reprinting the stay's ticket: status text, result message, the reprint and
// view buttons, and the full-screen ticket view while one is open.
@ComposicaoForaDaCobertura
@Composable
fun PainelDaReimpressao(
  reimpressao: ReimpressaoDoTicketViewModel,
  aoFechar: () -> Unit,
) {
  val estado by reimpressao.estado.collectAsState()
  FolhaSobreATela(titulo = "Reimprimir ticket", aoFechar = aoFechar) {
    if (estado.carregando) {
      CircularProgressIndicator()
      // While loading, only the spinner shows, with no notice, result or buttons.
      return@FolhaSobreATela
    }
    Text(
      text =
        "Cada reimpressão fica registrada na estadia, com quem reimprimiu. " +
          "Com o carro no pátio, o ticket reimpresso, no papel ou na tela, " +
          "também retira o carro.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = PmType.corpo,
    )
    // The notice appears only when indisponivel is non-null.
    estado.indisponivel?.let { AvisoNeutro(it) }
    ResultadoDaReimpressao(estado.mensagem, estado.falhou)
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
      // Both buttons take weight 1f, so they split the row evenly; whether each is enabled comes
      // from the state.
      BotaoPrimario(
        texto = "Reimprimir ticket",
        aoClicar = reimpressao::reimprimir,
        modifier = Modifier.weight(1f),
        habilitado = estado.podeReimprimir,
        trabalhando = estado.trabalhando,
      )
      BotaoSecundario(
        texto = "Visualizar ticket",
        aoClicar = reimpressao::visualizar,
        modifier = Modifier.weight(1f),
        habilitado = estado.podeVisualizar,
      )
    }
  }
  // Composed outside the sheet's content, so the early return while loading never hides an open
  // ticket; it shows whenever ticketNaTela is non-null.
  estado.ticketNaTela?.let { impresso ->
    TicketNaTelaCheia(impresso) { reimpressao.fecharTicketNaTela() }
  }
}
