package com.normetra.windows.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType
import kotlinx.coroutines.CoroutineScope

@ComposicaoForaDaCobertura
@Composable
fun ImprimirRecibo(
    estadiaId: String,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
    habilitado: Boolean = true
) {
    // Whether the receipt dialog is open; reset when the stay changes.
    var aberto by remember(estadiaId) { mutableStateOf(false) }
    BotaoSecundario(
        texto = "Imprimir recibo",
        aoClicar = { aberto = true },
        habilitado = habilitado,
        modifier = Modifier.fillMaxWidth()
    )
    // The dialog is in composition only while open. Closing it through aoFechar removes it until
    // the button is pressed again.
    if (aberto) {
        ReciboDaEstadia(
            estadiaId = estadiaId,
            criarRecibo = criarRecibo,
            aoFechar = { aberto = false }
        )
    }
}


@ComposicaoForaDaCobertura
@Composable
private fun ResultadoDaReimpressao(
    mensagem: String?,
    falhou: Boolean
) {
    // A null message draws nothing. Otherwise falhou alone picks between the error style and the
    // confirmation style.
    mensagem?.let { texto ->
        if (falhou) {
            MensagemDeErro(texto)
        } else {
            Confirmacao(texto)
        }
    }
}


@ComposicaoForaDaCobertura
@Composable
fun Cabecalho(titulo: String, aoFechar: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The title takes all the width left in the row, which keeps the close button at the end
        // however long the title is.
        Text(
            text = titulo,
            modifier = Modifier.weight(1f),
            style = PmType.titulo3
        )
        BotaoTerciario("Fechar", aoFechar)
    }
}
