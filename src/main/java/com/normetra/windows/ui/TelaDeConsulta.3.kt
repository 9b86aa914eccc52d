package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.EstadoDaConsulta
import com.normetra.operador.consulta.ModoDaConsulta
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.ui.TecladoDePlacaNaTela

// Search bar: mode buttons, then the plate keypad or the ticket field, then the consult button.
@ComposicaoForaDaCobertura
@Composable
private fun Busca(estado: EstadoDaConsulta, consulta: ConsultaViewModel) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-weight button per mode, so the buttons split the row width evenly.
        ModoDaConsulta.entries.forEach { modo ->
            val rotulo = if (modo == ModoDaConsulta.PLACA) "Placa" else "Ticket"
            if (modo == estado.modo) {
                // The active mode is drawn as the primary button with an empty action, so tapping
                // it again does nothing.
                BotaoPrimario(rotulo, {}, modifier = Modifier.weight(1f))
            } else {
                BotaoSecundario(
                    rotulo,
                    { consulta.mudarModo(modo) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    when (estado.modo) {
        ModoDaConsulta.PLACA ->
            TecladoDePlacaNaTela(
                estado = estado.teclado,
                aoTeclar = consulta::teclar,
                aoApagar = consulta::apagar,
                aoLimpar = consulta::limpar,
                aoIrPara = consulta::irPara,
                true,
            )

        // Submitting the ticket field calls the same consultar as the button below.
        ModoDaConsulta.TICKET ->
            Campo(
                titulo = "Número do ticket",
                valor = estado.ticket,
                aoAlterar = consulta::digitarTicket,
                onSubmit = consulta::consultar,
            )
    }

    // Disabled unless podeConsultar holds; shows loading while consultando is set.
    BotaoPrimario(
        "Consultar (Enter)",
        consulta::consultar,
        habilitado = estado.podeConsultar,
        carregando = estado.consultando,
    )
}
