/*
 * Renders the panel for adding a service to a stay, driven entirely by the view model's state. The
 * public panel collects that state, shows a spinner while it is loading, and otherwise hands off
 * to Servicos. Servicos draws the state top to bottom: the services already added and their total,
 * any messages, then either the catalog choice or the quantity form. Each user action is forwarded
 * to the view model, and the panel keeps no state of its own.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.servico.EstadoDoServicoDaEstadia
import com.normetra.operador.servico.ServicoDaEstadiaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

// Um servico da estadia: lista o catalogo, pede a quantidade e lanca o servico.

/** Painel de "adicionar servico" de uma estadia. */
@ComposicaoForaDaCobertura
@Composable
fun PainelDoServicoDaEstadia(
    servico: ServicoDaEstadiaViewModel,
    aoFechar: () -> Unit,
) {
    // Collecting as state makes every new emission recompose the panel.
    val estado by servico.estado.collectAsState()
    Painel {
        Cabecalho(titulo = "Adicionar serviço", aoFechar = aoFechar)
        if (estado.carregando) {
            CircularProgressIndicator()
        } else {
            Servicos(estado = estado, servico = servico)
        }
    }
}

/**
 * Each early return hides everything below it, so the order of the checks decides which step the
 * user sees.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Servicos(
    estado: EstadoDoServicoDaEstadia,
    servico: ServicoDaEstadiaViewModel,
) {
    // Os servicos ja lancados nesta estadia, sempre visiveis.
    if (estado.lancados.isNotEmpty()) {
        Rotulo(texto = "Serviços desta estadia")
        estado.lancados.forEach { lancado ->
            LinhaDeValor(rotulo = lancado.descricao, centavos = lancado.valorTotal)
        }
        LinhaDeValor(
            rotulo = "Total dos serviços",
            centavos = estado.totalLancado,
            destaque = true,
        )
    }

    // Messages are drawn before the podeLancar check, so they stay visible even when adding is
    // blocked.
    estado.concluido?.let { Confirmacao(texto = it) }
    estado.aviso?.let { AvisoNeutro(texto = it) }
    estado.erro?.let { MensagemDeErro(texto = it) }
    if (!estado.podeLancar) return

    if (estado.semCatalogo) {
        AvisoNeutro(texto = "Nenhum serviço ativo no catálogo da unidade.")
        return
    }

    // Copied to a local so the null check below narrows it to non-null.
    val escolhido = estado.escolhido
    if (escolhido == null) {
        Rotulo(texto = "Escolha o serviço")
        estado.catalogo.forEach { candidato ->
            OpcaoDaLista(
                texto = candidato.texto,
                marcada = false,
                extra = null,
                aoTocar = { servico.escolher(candidato.id) },
            )
        }
        return
    }

    // O servico escolhido aparece marcado e sem acao; a troca e feita pelo
    // botao "Trocar servico".
    OpcaoDaLista(texto = escolhido.texto, marcada = true, extra = null, aoTocar = {})

    // Confirming the field calls the same lancar as the primary button.
    Campo(
        rotulo = "Quantidade",
        valor = estado.quantidade,
        aoMudar = servico::informarQuantidade,
        erro = estado.erroDaQuantidade,
        habilitado = !estado.gravando,
        aoConfirmar = servico::lancar,
    )
    // The order value line appears only while valorDoPedido is non-null.
    estado.valorDoPedido?.let { total ->
        LinhaDeValor(rotulo = "Valor do serviço", centavos = total, destaque = true)
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        BotaoPrimario(
            texto = "Adicionar à estadia",
            aoTocar = servico::lancar,
            modifier = Modifier.weight(1f),
            habilitado = estado.podeConfirmar,
            ocupado = estado.gravando,
        )
        // Like the field, it is disabled while saving, so the choice cannot change mid-save.
        BotaoTerciario(
            texto = "Trocar serviço",
            aoTocar = servico::cancelarEscolha,
            habilitado = !estado.gravando,
        )
    }
}
