/*
 * Draws the part of the entry screen that deals with a plate already in the yard: a warning panel
 * with action buttons for each record, the button that registers the entry, and the sheet an
 * action opens. AcaoDoRegistroNoPatio watches estado.acaoPedida, turns it into a sheet held in
 * local state, and hands that sheet to the caller's folha slot. FolhaDoRegistro then builds the
 * matching view model and panel for the sheet. Closing the sheet clears the local state.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.estadia.MudancaPossivel
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.patio.AcaoNoRegistro
import com.normetra.operador.patio.EstadoDaNovaEntrada
import com.normetra.operador.patio.NovaEntradaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmStatus
import kotlinx.coroutines.CoroutineScope

@ComposicaoForaDaCobertura
@Composable
fun PlacaNoPatioNaEntrada(
    estado: EstadoDaNovaEntrada,
    pedir: (AcaoNoRegistro, String) -> Unit,
) {
    // With no plate warning, nothing is drawn, even if noPatio has records.
    val aviso = estado.avisoDaPlacaNoPatio ?: return
    Painel {
        val status = LocalPmStatus.current
        PilulaDeStatus(
            texto = "Já no pátio",
            fundo = status.statusErroContainer,
            cor = status.statusErroOnContainer,
        )
        MensagemDeErro(aviso)

        for (registro in estado.noPatio) {
            Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
                if (registro.mensalista) SeloDoMensalista()

                Text(registro.descricao, style = PmType.corpo, fontWeight = FontWeight.Medium)

                // Every action button is disabled while registrando is true, so no record action
                // can be started while an entry is being registered.
                for (acao in registro.acoes) {
                    val rotulo = acao.rotulo
                    BotaoSecundario(
                        texto = rotulo,
                        aoTocar = remember(pedir, acao, registro) {
                            { pedir(acao, registro.estadiaId) }
                        },
                        habilitado = !estado.registrando,
                    )
                }
            }
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
fun BotaoDeRegistrarEntrada(
    estado: EstadoDaNovaEntrada,
    registrar: () -> Unit,
) {
    // The access warning only adds a message. Whether the button is enabled is decided by
    // podeRegistrarEntrada alone.
    estado.avisoDoAcesso?.let { aviso -> MensagemDeErro(aviso) }

    BotaoPrimario(
        texto = "Registrar entrada",
        aoTocar = registrar,
        habilitado = podeRegistrarEntrada(estado),
        ocupado = estado.registrando,
        gigante = true,
    )
}

@ComposicaoForaDaCobertura
@Composable
fun AcaoDoRegistroNoPatio(
    entrada: NovaEntradaViewModel,
    abrirSaida: (String) -> Unit,
    folha: @Composable (FolhaDoRegistroNoPatio, () -> Unit) -> Unit,
) {
    val estado by entrada.estado.collectAsState()

    // Null means no sheet is open. The value survives recomposition but not leaving the
    // composition.
    var aberta by remember { mutableStateOf<FolhaDoRegistroNoPatio?>(null) }

    // Abre a folha da ação pedida e avisa o ViewModel que ela já foi tratada.
    estado.acaoPedida?.let { pedida ->
        LaunchedEffect(pedida) {
            // destinoDaAcao can return null, and abrirSaida is passed to it. When it returns null,
            // no sheet opens, but acaoAberta is still called.
            aberta = destinoDaAcao(pedida, abrirSaida)
            entrada.acaoAberta()
        }
    }

    // The close callback given to folha sets aberta back to null, which removes the sheet on the
    // next recomposition.
    aberta?.let { patio ->
        folha(patio) { aberta = null }
    }
}

@ComposicaoForaDaCobertura
@Composable
fun FolhaDoRegistro(
    folha: FolhaDoRegistroNoPatio,
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarEdicao: (CoroutineScope, String) -> Pair<EdicaoDaEntradaViewModel, EscolhasDaEntradaViewModel>,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel,
    fechar: () -> Unit,
) {
    // This scope is handed to every factory below. Coroutines the view models start in it are
    // cancelled when FolhaDoRegistro leaves the composition.
    val escopo = rememberCoroutineScope()

    when (folha) {
        is FolhaDoRegistroNoPatio.Reimpressao ->
            ReimpressaoDaEstadia(folha.estadiaId, criarReimpressao, fechar)

        is FolhaDoRegistroNoPatio.CorrecaoDoVeiculo -> SobreATela(fechar) {
            // Keyed on folha, so a new pair of view models is created only when a different sheet
            // value arrives, not on every recomposition.
            val (edicao, escolhas) = remember(folha) { criarEdicao(escopo, folha.estadiaId) }
            PainelDaEdicaoDaEntrada(edicao, escolhas, fechar)
        }

        is FolhaDoRegistroNoPatio.CancelamentoDoRepetido -> SobreATela(fechar) {
            val mudanca = remember(folha) { criarMudanca(escopo, folha.estadiaId) }
            // This sheet always opens the change panel fixed to CANCELAR.
            PainelDaMudanca(mudanca, MudancaPossivel.CANCELAR, fechar)
        }
    }
}
