package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.normetra.operador.consulta.OperadoresDaEstadia
import com.normetra.operador.consulta.VeiculoEncerrado
import com.normetra.operador.estadia.MudancaPossivel
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

@ComposicaoForaDaCobertura
@Composable
private fun EstadiaEncerrada(
    encerrada: VeiculoEncerrado,
    emiteRecibo: Boolean,
    editaFormaDePagamento: Boolean,
    operadores: OperadoresDaEstadia,
    acoes: AcoesDaEstadia,
    vistorias: List<EstadiaDaVistoria>,
    aoAbrirVistoria: (EstadiaDaVistoria) -> Unit,
) {
    // Passed to every model. It is cancelled when this composable leaves composition, which also
    // stops work the models launched in it.
    val escopo = rememberCoroutineScope()
    // Keyed on the stay id, so selecting another closed stay starts with no panel open. Only one
    // panel can be open at a time.
    val aberto = remember(encerrada.estadiaId) { mutableStateOf<PainelDaEncerrada?>(null) }

    Painel {
        HistoricoOperador(operadores, encerrada)
    }
    BotaoSecundario(
        rotulo = "Reabrir estadia",
        aoClicar = { aberto.value = PainelDaEncerrada.REABERTURA },
        modifier = Modifier.fillMaxWidth(),
    )

    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3)) {
        BotaoSecundario(
            rotulo = "Reimprimir ticket",
            aoClicar = { aberto.value = PainelDaEncerrada.TICKET },
            modifier = Modifier.weight(1f),
        )
        // With no inspections, the ticket button fills the row alone through its weight.
        if (vistorias.isNotEmpty()) {
            BotaoSecundario(
                rotulo = "Vistoria",
                aoClicar = { aberto.value = PainelDaEncerrada.VISTORIAS },
                modifier = Modifier.weight(1f),
            )
        }
    }

    if (emiteRecibo) {
        BotaoSecundario(
            rotulo = "Imprimir recibo",
            aoClicar = { aberto.value = PainelDaEncerrada.RECIBO },
            modifier = Modifier.fillMaxWidth(),
        )
    }
    if (editaFormaDePagamento) {
        BotaoSecundario(
            rotulo = "Editar forma de pagamento",
            aoClicar = { aberto.value = PainelDaEncerrada.FORMA_DE_PAGAMENTO },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Painel aberto pelo botao escolhido; cada view model vive enquanto a estadia for a mesma.
    when (aberto.value) {
        PainelDaEncerrada.REABERTURA -> {
            // Built only when this branch is entered. Closing sets aberto to null, this remember
            // leaves composition, and reopening builds a new model.
            val model = remember(encerrada.estadiaId) { acoes.criarMudanca(escopo, encerrada.estadiaId) }
            PainelDaMudanca(
                model = model,
                acao = MudancaPossivel.REABRIR,
                aoFechar = { acoes.aoTerminarMudanca(); aberto.value = null },
            )
        }
        PainelDaEncerrada.TICKET -> {
            val model = remember(encerrada.estadiaId) { acoes.criarReimpressao(escopo, encerrada.estadiaId) }
            PainelDaReimpressao(model = model, aoFechar = { aberto.value = null })
        }
        PainelDaEncerrada.RECIBO -> {
            val model = remember(encerrada.estadiaId) { acoes.criarRecibo(escopo, encerrada.estadiaId) }
            PainelDoRecibo(model = model, aoFechar = { aberto.value = null })
        }
        PainelDaEncerrada.FORMA_DE_PAGAMENTO -> {
            val model = remember(encerrada.estadiaId) { acoes.criarFormaDePagamento(escopo, encerrada.estadiaId) }
            PainelDaFormaDePagamento(
                model = model,
                aoFechar = { acoes.aoTerminarFormaDePagamento(); aberto.value = null },
            )
        }
        PainelDaEncerrada.VISTORIAS -> {
            EscolhaDaVistoria(
                vistorias = vistorias,
                aoAbrir = { vistoria -> aberto.value = null; aoAbrirVistoria(vistoria) },
                aoFechar = { aberto.value = null },
            )
        }
        null -> Unit
    }
}
