package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * **LEITURA DO QR CODE VIA HID** — o leitor óptico (USB HID) atua como um
 * TECLADO: escaneando o QR ele digita o texto no campo, e a ação do campo
 * DISPARA a conferência.
 *
 * A rotina de leitura inclui ler o QR, corrigir se necessário, e conferir.
 *
 * O botão continua disponível para correção manual ou para digitação curta.
 */
@ComposicaoForaDaCobertura @Composable
fun DialogoDaLeituraDoQR(
    titulo: String,
    instrucao: String,
    chave: Any,
    conferindo: Boolean,
    motivo: String?,
    permissaoVerificada: (Boolean) -> Unit,
    qrLido: (String?) -> Unit,
    fechar: () -> Unit,
    aviso: String? = null
) {
    // The typed text is kept per chave, so a new chave starts with an empty field and a previous
    // ticket's code is never carried over.
    var lido by remember(chave) { mutableStateOf("") }
    // Como o Windows não tem o fluxo `CAMERA` do Android, considera-se permissão
    // sempre concedida.
    LaunchedEffect(chave) { permissaoVerificada(true) }
    // O campo já abre com o foco, para o que o leitor digitar cair nele.
    val foco = remember { FocusRequester() }
    // Leitura vazia (após o trim) é entregue como null.
    val conferir = { qrLido(lido.trim().ifEmpty { null }) }

    // Tapping outside the dialog closes it the same way as the Fechar button. Conferir and the
    // field's done action share one conferir lambda, so both deliver the same trimmed value.
    AlertDialog(
        onDismissRequest = fechar,
        confirmButton = { BotaoPrimario("Conferir", aoTocar = conferir, ocupado = conferindo) },
        dismissButton = { BotaoTerciario("Fechar", fechar) },
        title = { Text(titulo, style = PmType.titulo3) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
                Text(instrucao, style = PmType.corpo)
                // O campo fica pronto para o leitor HID digitar enquanto não há
                // conferência em andamento; a ação do campo dispara a conferência.
                // Assim, mesmo após um erro, basta escanear de novo para retentar.
                Campo(
                    modifier = Modifier.focusRequester(foco),
                    rotulo = "QR do ticket",
                    valor = lido,
                    aoMudar = { lido = it },
                    habilitado = !conferindo,
                    aoConfirmar = conferir
                )
                LaunchedEffect(chave) { foco.requestFocus() }
                // aviso and motivo appear below the field only when non-null, with aviso listed
                // first.
                aviso?.let { Text(it, style = PmType.corpo, fontWeight = FontWeight.Medium) }
                motivo?.let { MensagemDeErro(it) }
            }
        }
    )
}
