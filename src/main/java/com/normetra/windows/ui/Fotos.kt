package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.windows.foto.ReducaoDeImagem
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Botão que escolhe uma imagem (jpg, jpeg, png, bmp, gif) num seletor nativo (AWT FileDialog) com
 * filtro de arquivos; a imagem escolhida é reduzida por [ReducaoDeImagem]. A leitura e a redução rodam
 * fora da thread de UI (Dispatchers.IO). Em sucesso, entrega os bytes reduzidos; em falha, [aoFalhar].
 * Cancelar o seletor não chama nenhum dos dois. O rótulo do diálogo vem por parâmetro.
 */
@ComposicaoForaDaCobertura
@Composable
fun BotaoDeFoto(
    rotulo: String,
    aoEscolher: (ByteArray) -> Unit,
    aoFalhar: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
) {
    // The scope ends with this composition, so leaving it cancels a pending read, and then neither
    // callback runs.
    val escopo = rememberCoroutineScope()
    BotaoSecundario(
        texto = rotulo,
        aoTocar = {
            val seletor = FileDialog(null as Frame?, rotulo, FileDialog.LOAD)
            seletor.setFilenameFilter { _, nome ->
                nome.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "bmp", "gif")
            }
            seletor.isVisible = true
            val escolhido = seletor.file?.let { File(seletor.directory, it) }
            seletor.dispose()
            val arquivo = escolhido ?: return@BotaoSecundario
            escopo.launch {
                // Reading and reduction run on IO. A null result here means failure.
                val bytes = withContext(Dispatchers.IO) {
                    try {
                        ReducaoDeImagem.reduzir(arquivo.readBytes())
                    } catch (e: IOException) {
                        // An IOException from reading or reducing becomes null, which is reported
                        // through aoFalhar below.
                        null
                    }
                }
                // This runs back in the scope's context after withContext, so neither callback
                // runs on the IO dispatcher.
                if (bytes != null) aoEscolher(bytes) else aoFalhar()
            }
        },
        modifier = modifier,
        habilitado = habilitado,
    )
}
