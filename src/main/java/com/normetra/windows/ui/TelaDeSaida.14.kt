package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import kotlinx.coroutines.CoroutineScope

@ComposicaoForaDaCobertura
@Composable
private fun Reabertura(
    estadiaId: String,
    criarMudanca: (CoroutineScope, String) -> MudancaDaEstadiaViewModel,
) {
    // O botão dá lugar ao painel da mudança; recolher o painel volta ao botão.
    var reabrindo by remember(estadiaId) { mutableStateOf(false) }
    if (!reabrindo) {
        BotaoTerciario(
            texto = "Reabrir estadia",
            onClique = { reabrindo = true },
        )
        return
    }

    // Reached only while reopening; collapsing drops this scope and the view model from
    // composition, cancelling its work, so reopening starts a fresh change.
    val escopo = rememberCoroutineScope()
    val mudanca = remember(estadiaId) { criarMudanca(escopo, estadiaId) }

    PainelDaMudanca(
        mudanca = mudanca,
        onRecolher = { reabrindo = false },
    )
}
