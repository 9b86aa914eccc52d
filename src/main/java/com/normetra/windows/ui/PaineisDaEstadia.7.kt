package com.normetra.windows.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.normetra.tema.ComposicaoForaDaCobertura

// Sheet with a header and content, shown in a dialog.
@ComposicaoForaDaCobertura
@Composable
fun FolhaSobreATela(titulo: String, aoFechar: () -> Unit, conteudo: @Composable ColumnScope.() -> Unit) {
    // The same aoFechar goes to the dialog's dismiss request and to the header, so dismissing the
    // dialog and closing from the header run one callback.
    SobreATela(aoFechar = aoFechar) {
        Painel {
            Cabecalho(titulo = titulo, aoFechar = aoFechar)
            conteudo()
        }
    }
}

// Dialog whose content is limited to the sheet's maximum width.
@ComposicaoForaDaCobertura
@Composable
fun SobreATela(aoFechar: () -> Unit, conteudo: @Composable () -> Unit) {
    Dialog(onDismissRequest = aoFechar, properties = DialogProperties()) {
        // widthIn only caps the width, so narrower content keeps its own size and sits at the top
        // start.
        Box(
            modifier = Modifier.widthIn(max = MedidasDaFolha.larguraMaxima),
            contentAlignment = Alignment.TopStart
        ) { conteudo() }
    }
}
