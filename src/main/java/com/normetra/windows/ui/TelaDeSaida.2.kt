package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.saida.EstadoDaSaidaDeVeiculo
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

// Aviso da liberacao; mostra o botao do caixa apenas quando ha acao disponivel.
@ComposicaoForaDaCobertura
@Composable
fun AvisoDaLiberacao(
  estado: EstadoDaSaidaDeVeiculo,
  aoAbrirCaixa: () -> Unit,
) {
  // Without a notice nothing is drawn, so a cash-desk action with no notice never shows a button.
  val aviso = estado.liberacao.aviso ?: return
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AvisoNeutro(
      mensagem = aviso,
      modifier = Modifier.weight(1f),
    )
    // Weights 1 and .5 give the notice two thirds of the row when the button is present, and the
    // full width otherwise.
    estado.liberacao.acaoDoCaixa?.let { acao ->
      BotaoPrimario(
        texto = acao,
        aoClicar = aoAbrirCaixa,
        modifier = Modifier.weight(.5f),
      )
    }
  }
}

@ComposicaoForaDaCobertura
@Composable
private fun SaidaSemLeituraManual(
  estado: EstadoDaSaidaDeVeiculo,
  atualizar: (EstadoDaSaidaDeVeiculo) -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
    // Fields show only what atualizar feeds back, since each edit builds a new state rather than
    // changing estado.
    CampoComIcone(
      valor = estado.saidaSemLeitura.operador,
      aoMudar = { atualizar(estado.aoInformarOperadorDeSaidaSemLeitura(it)) },
      rotulo = "Operador responsavel pela saida sem leitura",
    )
    AreaDeTextoPadronizada(
      valor = estado.saidaSemLeitura.motivo,
      aoMudar = { atualizar(estado.aoInformarMotivoSaidaSemLeitura(it)) },
      rotulo = "Motivo",
      minimoDeLinhas = 3,
    )
  }
}

@ComposicaoForaDaCobertura
@Composable
private fun ResultadoDaPesquisa(
  titulo: String,
  cliente: Cliente,
  atualizar: (EstadoDaSaidaDeVeiculo) -> Unit,
  estado: EstadoDaSaidaDeVeiculo,
) {
  // An idCliente of 0 renders nothing.
  if (cliente.idCliente != 0) {
    SelecaoDeVeiculo(
      cliente = cliente,
      atualizar = atualizar,
      titulo = titulo,
      estado = estado,
    )
  }
}
