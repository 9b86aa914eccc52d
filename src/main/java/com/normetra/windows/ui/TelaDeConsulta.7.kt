package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.normetra.operador.consulta.OperadoresDaEstadia
import com.normetra.operador.consulta.VeiculoEncerrado
import com.normetra.operador.consulta.VeiculoNoPatio
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// Painel de uma estadia ainda no pátio: dados, operadores, veículo e o valor se sair agora.
@Composable
private fun PainelDaEntrada(operadores: OperadoresDaEstadia, estadia: VeiculoNoPatio) =
    Painel {
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
            Dado("Ticket", estadia.ticket)
            Dado("Entrada", estadia.entrada)
            Dado("Permanência", estadia.permanencia)
            Dado("Vaga", estadia.vaga)
        }
        // comSaida is false because a stay still in the yard has no exit yet; the closed panel
        // passes true.
        Operadores(operadores, comSaida = false)
        // With no vehicle text, no line is drawn.
        estadia.veiculo?.let { Text(it, style = PmType.corpo) }

        Rotulo("Valor se sair agora")
        // A null partial value still shows a dash in the tabular value style, so the amount slot
        // is never left empty.
        estadia.valorParcial?.let { ValorEmReais(it) } ?: Text("—", style = PmType.valor.tabular())
        // The value notice appears only when set, in the muted variant colour.
        estadia.avisoDoValor?.let {
            Text(it, style = PmType.corpoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

// Painel de uma estadia encerrada; sem saída registrada, mostra um travessão.
@Composable
private fun PainelDaEncerrada(operadores: OperadoresDaEstadia, encerrada: VeiculoEncerrado) =
    Painel {
        TituloDeSecao("Estadia encerrada")
        Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6)) {
            Dado("Ticket", encerrada.ticket)
            Dado("Entrada", encerrada.entrada)
            Dado("Saída", encerrada.saida ?: "—")
            Dado("Vaga", encerrada.vaga)
        }
        Operadores(operadores, comSaida = true)
        encerrada.veiculo?.let { Text(it, style = PmType.corpo) }
    }
