/*
 * Shows the vehicles currently in the yard, with one warning panel for each plate that has more
 * than one open entry. The yard view model's state, warnings and entry flags are collected into
 * Compose state, along with a separate flow of duplicated entries. The local `cancelandoId` links
 * the two parts: a cancel button in a duplicate panel sets it, which builds a change view model
 * and opens its panel, and closing that panel clears it again. Tapping a list row opens the exit
 * for that stay.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.estadia.EntradaDuplicada
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.patio.PatioViewModel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * The header and every list row use these weights, so their columns line up. A 2:1:1 split gives
 * the plate half of the row and entry time and ticket a quarter each.
 */
private const val PESO_DA_PLACA = 2f
private const val PESO_DA_ENTRADA = 1f
private const val PESO_DO_TICKET = 1f

/** Veículos no pátio, com as entradas duplicadas e a saída de cada estadia. */
@ComposicaoForaDaCobertura
@Composable
fun TelaDoPatio(
    moldura: MolduraDaUnidade,
    tela: Tela.Patio,
    patio: PatioViewModel,
    duplicadas: Flow<List<EntradaDuplicada>>,
    criarMudanca: (CoroutineScope, estadiaId: String, motivo: String) -> MudancaDaEstadiaViewModel,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
) {
    val estado by patio.estado.collectAsState()
    // Starts as an empty list, so no duplicate panel is drawn before the flow first emits.
    val entradasDuplicadas by duplicadas.collectAsState(emptyList())
    // A estadia cuja correção está aberta — `null` enquanto nenhuma é cancelada.
    var cancelandoId by remember { mutableStateOf<String?>(null) }
    // The scope is cancelled when this screen leaves composition, so work started by the change
    // view model stops with it.
    val escopo = rememberCoroutineScope()
    val avisos by patio.avisos.collectAsState()
    val entrada by patio.entrada.collectAsState()
    val navegacao = moldura.navegacao
    TelaDaUnidade(moldura, tela, "Pátio") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TituloDeSecao("No pátio · ${estado.itens.size}", Modifier.weight(1f))
            // The register button appears only when the entry state allows it; otherwise the title
            // takes its own weighted share.
            if (entrada.podeRegistrar) {
                BotaoPrimario("Registrar entrada (F2)", navegacao::abrirNovaEntrada, Modifier.weight(1f))
            }
        }
        AvisosRecusados(avisos, patio::dispensar)
        entrada.aviso?.let { AvisoNeutro(it) }
        EnviosNaoFeitos(moldura, criarVistoria)
        // Keyed on `cancelandoId`, so a new change view model is built only when a different stay
        // is chosen. It is reused across recompositions and is `null` when nothing is being
        // cancelled. The reason is always "Entrada duplicada".
        val mudanca = remember(cancelandoId) {
            cancelandoId?.let { criarMudanca(escopo, it, "Entrada duplicada") }
        }
        mudanca?.let {
            PainelDaMudanca(
                it,
                aoFechar = { cancelandoId = null },
            )
        }
        // Choosing another entry while a panel is open replaces the open change with a new one for
        // that stay.
        entradasDuplicadas.forEach { duplicada ->
            EntradasDaMesmaPlaca(duplicada, aoCancelar = { cancelandoId = it })
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = PmSpacing.s2)) {
            Coluna(PESO_DA_PLACA) {
                Text("Placa", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)
            }
            Coluna(PESO_DA_ENTRADA) {
                Text("Entrada", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)
            }
            Coluna(PESO_DO_TICKET) {
                Text("Ticket", color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpoSm)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        // Checking `carregado` keeps the empty message hidden while the list is still loading.
        if (estado.carregado && estado.itens.isEmpty()) {
            Text(
                "Nenhum veículo no pátio.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpo,
            )
        }
        // Each row opens the exit flow for its own `estadiaId`.
        estado.itens.forEach { item ->
            LinhaDeLista({ navegacao.abrirSaida(item.estadiaId) }) {
                Coluna(PESO_DA_PLACA) { PlacaComSelo(item.placa, item.mensalista) }
                Coluna(PESO_DA_ENTRADA) {
                    Text(item.entrada, fontWeight = FontWeight.SemiBold, style = tabular(PmType.corpo))
                }
                Coluna(PESO_DO_TICKET) { Text(item.ticket, style = PmType.codigo) }
            }
        }
    }
}

/**
 * Lists the stays that share one plate, showing ticket and entry time for each. Each stay gets its
 * own cancel button, which passes that stay's id up to the screen.
 */
@ComposicaoForaDaCobertura
@Composable
private fun EntradasDaMesmaPlaca(duplicada: EntradaDuplicada, aoCancelar: (String) -> Unit) {
    val status = LocalPmStatus.current
    Painel {
        Text("Entrada duplicada · ${duplicada.placa}", color = status.statusAlertaText, style = PmType.titulo3)
        Text(
            "A mesma placa tem ${duplicada.estadias.size} entradas no pátio. " +
                "Cancele a que foi registrada por engano.",
            style = PmType.corpo,
        )
        duplicada.estadias.forEach { estadia ->
            LinhaDeLista {
                Text(
                    estadia.ticket,
                    modifier = Modifier.weight(1f),
                    style = PmType.codigo,
                )
                Text(estadia.entradaEm, style = tabular(PmType.corpoSm))
                BotaoSecundario(
                    "Cancelar esta entrada",
                    { aoCancelar(estadia.id) },
                )
            }
        }
    }
}

/**
 * Gives its content a weighted share of the enclosing row. With weights 2, 1 and 1, the children
 * take 50%, 25% and 25% of the width left after any unweighted siblings.
 */
@ComposicaoForaDaCobertura
@Composable
private fun RowScope.Coluna(
    peso: Float,
    conteudo: @Composable () -> Unit,
) {
    Box(Modifier.weight(peso)) { conteudo() }
}
