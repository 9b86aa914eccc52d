/*
 * Draws the Windows home screen inside TelaDaUnidade: a greeting, the unit and date, refused
 * notices, unsent items, a row of count panels, action buttons, the pending-item card, the queue
 * panel and print buttons. Its state comes from three flows collected as Compose state, so a new
 * value from InicioViewModel or PendenciaDaHomeViewModel recomposes the parts that read it. Taps
 * either go to moldura.navegacao or call back into those view models. The cash-register pieces
 * show only when CaixaNoInicio returns a value or estado.temCaixa is true.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.documento.ImpressaoDoServidorViewModel
import com.normetra.operador.inicio.EstadoDaPendencia
import com.normetra.operador.inicio.InicioViewModel
import com.normetra.operador.inicio.PendenciaDaHomeViewModel
import com.normetra.operador.navegacao.Aba
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes

import kotlinx.coroutines.CoroutineScope

/**
 * A Início do Windows, desenhada em números grandes e cartões, não em faixas.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaInicial(
    moldura: MolduraDaUnidade,
    tela: Tela.Inicio,
    inicio: InicioViewModel,
    pendencia: PendenciaDaHomeViewModel,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
    relatorioDoDia: ImpressaoDoServidorViewModel<Unit>,
    comprovanteDoCaixa: ImpressaoDoServidorViewModel<String>
) {
    // o estado vem do InicioViewModel via collectAsState()
    val estado by inicio.estado.collectAsState()
    // Each collectAsState subscribes while this composable is in composition, so notices and the
    // pending item update independently of the main estado.
    val avisos by inicio.avisos.collectAsState()
    val pendente by pendencia.estado.collectAsState()
    val navegacao = moldura.navegacao

    TelaDaUnidade(moldura, tela, "Início") {
        // trim drops the trailing space left when nome is null, so saudacao "Bom dia" with a null
        // nome gives "Bom dia" rather than "Bom dia ".
        Text(
            text = "${estado.saudacao} ${estado.nome ?: ""}".trim(),
            style = PmType.titulo2
        )
        Text(
            text = estado.unidade + " · " + estado.data,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = tabular(PmType.corpo)
        )
        // The dismiss action is a bound reference to inicio.dispensar, so dismissing goes back
        // through the view model rather than local state.
        AvisosRecusados(avisos, inicio::dispensar)

        // The view-model factory is passed along unchanged; TelaInicial itself never calls
        // criarVistoria.
        EnviosNaoFeitos(moldura, criarVistoria)

        // até quatro contagens: a do pátio vira atalho.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            verticalAlignment = Alignment.Top
        ) {
            // Only the pátio count gets aoTocar, so it is the only clickable panel. Each Numero
            // takes weight 1f, so three or four panels split the width equally.
            Numero("No pátio", estado.noPatio, navegacao::abrirPatio)
            Numero("Vagas livres", estado.livres)
            Numero("Mapa", estado.mapa)
            // o número do caixa só aparece quando CaixaNoInicio o devolve
            CaixaNoInicio.numero(estado)?.let { (rotulo, valor) -> Numero(rotulo, valor) }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.Top
        ) {
            // Both primary buttons have weight 1f, so they share whatever width is left after the
            // unweighted secondary buttons are measured.
            BotaoPrimario("Registrar entrada (F2)", { navegacao.abrirNovaEntrada() }, Modifier.weight(1f))
            BotaoPrimario("Registrar saída (F3)", { navegacao.abrirSaida() }, Modifier.weight(1f))
            // o atalho do caixa só aparece quando há um
            CaixaNoInicio.atalho(estado)?.let { rotulo ->
                BotaoSecundario(rotulo, navegacao::abrirCaixa)
            }
            BotaoSecundario("Mapa (F8)", { navegacao.abrirMapa(null) })
            BotaoSecundario("Histórico de saídas", navegacao::abrirHistoricoDeSaidas)
        }

        // When the pending state has neither a message nor a pending item, this draws nothing.
        Pendencia(pendente, pendencia)

        Painel {
            TituloDeSecao(estado.fila.tituloDaHome)
            Text(
                text = estado.fila.resumo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = tabular(PmType.corpo)
            )
            // o aviso do limite entra logo abaixo da conta, na cor de alerta
            estado.fila.avisoDoLimite?.let { aviso ->
                Text(
                    text = aviso,
                    color = LocalPmStatus.current.statusAlertaText,
                    fontWeight = FontWeight.Medium,
                    style = PmType.corpoSm
                )
            }
            // One row per ready item; every row and the button below open the same Aba.FILA tab.
            estado.fila.prontos.forEach { pronto ->
                // a linha inteira leva para a aba da fila
                LinhaDeLista(aoTocar = { navegacao.abrir(Aba.FILA) }) {
                    PlacaOuSemPlaca(pronto.placa)
                    Text(
                        text = "Pronto para entregar · ${pronto.vagaEEspera}",
                        modifier = Modifier.weight(1f),
                        style = PmType.corpo
                    )
                }
            }
            BotaoTerciario("Abrir a fila (F6)", aoTocar = { navegacao.abrir(Aba.FILA) })
        }

        // o relatório do dia sempre; o comprovante só para quem tem caixa
        BotaoDeImpressaoDoServidor(relatorioDoDia, "Imprimir relatório do dia")
        // The daily report button is always drawn, and the receipt button only when temCaixa is
        // true.
        if (estado.temCaixa) {
            BotaoDeImpressaoDoServidor(comprovanteDoCaixa, "Imprimir comprovante do caixa")
        }
    }
}

// ---------------------------------------------------------------- números

/** Um número do painel. [aoTocar] o transforma num atalho. */
@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Numero(rotulo: String, valor: String, aoTocar: (() -> Unit)? = null) {
    // Numero is a RowScope extension because weight is only available there. clip comes before
    // clickable so the touch area and its feedback follow pmShapes.large. Without aoTocar an empty
    // Modifier is chained, so the panel is not clickable.
    Painel(
        modifier = Modifier
            .weight(1f)
            .then(if (aoTocar != null) Modifier.clip(pmShapes.large).clickable(onClick = aoTocar) else Modifier)
    ) {
        Rotulo(rotulo)
        Text(valor, style = tabular(PmType.valor))
    }
}

// ---------------------------------------------------------------- pendência

/** A pendência da fila: a mensagem dispensável e o cartão com aceitar e passar. */
@ComposicaoForaDaCobertura
@Composable
private fun Pendencia(estado: EstadoDaPendencia, pendencia: PendenciaDaHomeViewModel) {
    // a mensagem, com o botão que a dispensa
    estado.mensagem?.let { mensagem ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            Text(mensagem, modifier = Modifier.weight(1f), style = PmType.corpo)
            BotaoTerciario("Fechar", aoTocar = { pendencia.dispensarMensagem() })
        }
    }

    // Early return: the dismissable message can show on its own, without the card, when there is
    // no pending item.
    val atual = estado.pendencia ?: return
    Painel {
        Rotulo("Pendência · ${atual.origem}")
        Text(atual.titulo, style = PmType.titulo3)
        Text(atual.texto, color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpo)
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.Top
        ) {
            // aceitar só aparece quando a pendência o permite
            if (atual.podeAceitar) {
                // The busy flag comes from estado.aceitando, which is collected state from the
                // view model, not something tracked here.
                BotaoPrimario(
                    texto = "Aceitar",
                    aoTocar = pendencia::aceitar,
                    modifier = Modifier.weight(1f),
                    ocupado = estado.aceitando
                )
            }
            // Passar is always shown. When podeAceitar is false it is the only button, and having
            // no weight it takes just its own width.
            BotaoSecundario("Passar", pendencia::passar)
        }
    }
}
