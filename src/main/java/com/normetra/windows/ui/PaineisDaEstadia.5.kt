package com.normetra.windows.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.tema.ComposicaoForaDaCobertura

/** Reimpressão do TICKET de uma estadia. */
@ComposicaoForaDaCobertura
@Composable
fun ReimpressaoDaEstadia(
    estadiaId: String,
    criarReimpressao: (kotlinx.coroutines.CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    aoFechar: () -> Unit,
) {
    val escopo = androidx.compose.runtime.rememberCoroutineScope()
    // Keyed on estadiaId so recomposition keeps the same view model; a different stay builds a new
    // one. Its work runs in the panel's scope and is cancelled when the panel leaves composition.
    val reimpressao = remember(estadiaId) { criarReimpressao(escopo, estadiaId) }
    PainelDaReimpressao(reimpressao = reimpressao, aoFechar = aoFechar)
}

/** Ação "Reimprimir ticket" + sua folha. */
@ComposicaoForaDaCobertura
@Composable
fun ReimprimirTicket(
    estadiaId: String,
    criarReimpressao: (kotlinx.coroutines.CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    habilitado: Boolean = true,
) {
    // Keyed on estadiaId, so switching to another stay starts with the sheet closed.
    val aberto = remember(estadiaId) { mutableStateOf(false) }
    BotaoSecundario(
        texto = "Reimprimir ticket",
        aoClicar = { aberto.value = true },
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        habilitado = habilitado,
    )
    // The reprint panel is composed only while open, so its scope and view model are discarded on
    // close and a new one is built on reopen.
    if (aberto.value) {
        ReimpressaoDaEstadia(
            estadiaId = estadiaId,
            criarReimpressao = criarReimpressao,
            aoFechar = { aberto.value = false },
        )
    }
}

/**
 * Painel do RECIBO: observa o estado do [ReciboViewModel] e o mostra
 * numa folha sobre a tela.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDoRecibo(recibo: ReciboViewModel, aoFechar: () -> Unit) {
    val estado = recibo.estado.collectAsState()
    FolhaSobreATela(titulo = "Imprimir recibo", aoFechar = aoFechar) { ConteudoDoPainelDoRecibo(recibo, estado, this) }
}

/**
 * Recibo da estadia: cria o [ReciboViewModel] e monta o painel.
 * Escopo VIVE COM O PAINEL.
 */
@ComposicaoForaDaCobertura
@Composable
fun ReciboDaEstadia(
    estadiaId: String,
    criarRecibo: (kotlinx.coroutines.CoroutineScope, String) -> ReciboViewModel,
    aoFechar: () -> Unit,
) {
    val escopo = androidx.compose.runtime.rememberCoroutineScope()
    // The recibo scope ends with this panel, and a new view model is created for each estadiaId.
    val recibo = remember(estadiaId) { criarRecibo(escopo, estadiaId) }
    PainelDoRecibo(recibo = recibo, aoFechar = aoFechar)
}
