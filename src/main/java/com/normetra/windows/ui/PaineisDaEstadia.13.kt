package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

@Composable
internal fun ColumnScope.PainelDoRecibo(
    recibo: ReciboViewModel
) {
    val estado by recibo.estado.collectAsState()

    // Order matters: loading takes precedence over the unavailable notice, and the form appears
    // only when neither applies.
    when {
        estado.carregando -> CircularProgressIndicator()

        // The empty fallback never shows, because this branch runs only when indisponivel is
        // non-null; it only satisfies the nullable type read through the delegated state.
        estado.indisponivel != null -> AvisoNeutro(
            estado.indisponivel ?: ""
        )

        else -> {
            Text(
                "Recibo não fiscal do pagamento. Nome e CPF ou CNPJ do cliente são opcionais e " +
                    "ficam gravados na estadia.",
                style = PmType.corpo,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3),
                verticalAlignment = Alignment.Top
            ) {
                // Both fields lock while an operation is running, so the name and document cannot
                // change while a print is in progress.
                val trabalhando = estado.trabalhando

                // Equal weights split the row into two halves of the same width.
                Campo(
                    rotulo = "Nome",
                    valor = estado.cliente.nome,
                    enabled = estado.editavel && !trabalhando,
                    erro = estado.erroDoNome,
                    aoMudar = recibo::definirNome,
                    modifier = Modifier.weight(1f)
                )
                Campo(
                    rotulo = "CPF ou CNPJ",
                    valor = estado.cliente.documento,
                    enabled = estado.editavel && !trabalhando,
                    erro = estado.erroDoDocumento,
                    aoMudar = recibo::definirDocumento,
                    aoLimparErro = recibo::limparErroDoFormulario,
                    modifier = Modifier.weight(1f)
                )
            }

            // Both notices can show at once, the customer notice first.
            estado.avisoDoCliente?.let { AvisoNeutro(it) }
            estado.avisoDoFormulario?.let { AvisoNeutro(it) }
            ResultadoDaReimpressao(
                mensagem = estado.mensagem,
                falhou = estado.falhou
            )

            BotaoPrimario(
                texto = "Imprimir recibo",
                habilitado = estado.podeImprimir,
                enviando = estado.trabalhando,
                modifier = Modifier.fillMaxWidth(),
                onClick = recibo::confirmarEImprimir
            )
        }
    }
}
