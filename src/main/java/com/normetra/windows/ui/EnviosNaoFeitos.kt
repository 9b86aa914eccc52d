/*
 * Shows three lists from the unit's inspection summary: unsent submissions in the error colour,
 * then incomplete inspections and drafts in the alert colour. Each row shows a plate, a status
 * text and buttons. Removing a row goes through moldura.descartarEnvio with that row's key.
 * Completar and Abrir e enviar store the row's stay in local state, which opens an inspection form
 * below the lists.
 */
package com.normetra.windows.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.ResumoDasVistorias
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmStatus
import kotlinx.coroutines.CoroutineScope

@ComposicaoForaDaCobertura
@Composable
fun EnviosNaoFeitos(
    moldura: MolduraDaUnidade,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
) {
    // ResumoDasVistorias.VAZIO is shown until the flow first emits, and each later emission
    // recomposes all three lists.
    val resumo by moldura.resumoDasVistorias.collectAsState(ResumoDasVistorias.VAZIO)
    // Null means no form is open, and the value lives only in remember, so an open form is lost if
    // this composable leaves composition.
    var completando by remember { mutableStateOf<EstadiaDaVistoria?>(null) }

    resumo.naoEnviadas.forEach { envio ->
        LinhaDeLista {
            PlacaOuSemPlaca(envio.placa)
            Text(
                envio.texto(false),
                modifier = Modifier.weight(1f),
                color = LocalPmStatus.current.statusErroText,
                style = PmType.corpo,
            )
            BotaoTerciario("Descartar", { moldura.descartarEnvio(envio.chave) })
        }
    }
    resumo.incompletas.forEach { incompleta ->
        LinhaDeLista {
            PlacaOuSemPlaca(incompleta.placa)
            Text(
                incompleta.texto(false),
                modifier = Modifier.weight(1f),
                color = LocalPmStatus.current.statusAlertaText,
                style = PmType.corpo,
            )
            // A row with no stay gets no Completar button, only the option to leave it incomplete.
            incompleta.vistoria?.let { estadia ->
                BotaoSecundario("Completar", { completando = estadia })
            }
            // This calls the same descartarEnvio as the unsent rows' Descartar, passing the
            // incomplete row's key.
            BotaoTerciario("Deixar incompleta", { moldura.descartarEnvio(incompleta.chave) })
        }
    }
    // zip pairs drafts by position and stops at the shorter list, so unmatched drafts get no row.
    // Discard uses naTela.chave, not a key from rascunho.
    resumo.rascunhos.zip(rascunhosNaTela(resumo)).forEach { (rascunho, naTela) ->
        LinhaDeLista {
            PlacaOuSemPlaca(rascunho.placa)
            Text(
                naTela.texto,
                modifier = Modifier.weight(1f),
                color = LocalPmStatus.current.statusAlertaText,
                style = PmType.corpo,
            )
            rascunho.vistoria?.let { estadia ->
                BotaoSecundario("Abrir e enviar", { completando = estadia })
            }
            BotaoTerciario("Descartar", { moldura.descartarEnvio(naTela.chave) })
        }
    }

    // Completar uma incompleta ou abrir um rascunho reabre o formulário da entrada.
    completando?.let { estadia ->
        key(estadia) {
            val escopoDaVistoria = rememberCoroutineScope()
            // The view model is rebuilt only when the stay changes. Its scope is cancelled once
            // the stay changes or closing sets completando to null and this block leaves composition.
            val vistoria = remember(estadia) { criarVistoria(escopoDaVistoria, estadia) }
            VistoriaDaEntrada(vistoria)
        }
        // The button sits outside key, so switching stays keeps it. Tapping it removes the form.
        BotaoTerciario("Fechar a vistoria", { completando = null })
    }
}
