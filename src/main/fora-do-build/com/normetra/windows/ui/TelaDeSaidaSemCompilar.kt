/*
 * Two private composables for the vehicle exit screen. One lays out the operator and reason inputs
 * for an exit without a reading, and the other hands a searched client to SelecaoDeVeiculo.
 * Neither keeps state of its own: both read EstadoDaSaidaDeVeiculo and report every change through
 * atualizar, so the caller holds the state.
 */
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
    // A minimoDeLinhas of 3 sizes the area for a reason longer than one line.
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
    // The selection gets the same atualizar callback, so a choice made there replaces the whole
    // state just like the edits above.
    SelecaoDeVeiculo(
      cliente = cliente,
      atualizar = atualizar,
      titulo = titulo,
      estado = estado,
    )
  }
}
