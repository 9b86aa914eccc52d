package com.normetra.windows.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType

// Opening section of the cash register: a title, the float amount, the keypad
// and the primary button that opens the register.

@ComposicaoForaDaCobertura
@Composable
private fun Abertura(
    estado: EstadoDoCaixa,
    caixa: CaixaViewModel,
    titulo: String = "Abrir caixa",
    acao: String = "Abrir caixa",
    explicacao: String = "Informe o fundo de troco que está na gaveta. Pode ser R$ 0,00.",
) {
    TituloDeSecao(titulo)
    Text(explicacao, style = PmType.corpo, color = MaterialTheme.colorScheme.onSurfaceVariant)

    Rotulo("Fundo de troco")
    // The amount is passed in centavos.
    ValorEmReais(estado.valor.centavos, PmType.valorGrande)
    // The keypad is disabled while saving, so the amount on screen stays the one being submitted.
    TecladoDeValor(
        aoTeclar = caixa::teclar,
        aoApagar = caixa::apagar,
        habilitado = !estado.gravando,
        modifier = Modifier.fillMaxWidth(),
    )
    // The label always carries the Enter hint, and the button stays enabled while saving,
    // receiving the saving state through gravando instead.
    BotaoPrimario(
        rotulo = "$acao (Enter)",
        aoClicar = caixa::abrir,
        gravando = estado.gravando,
        habilitado = true,
    )
}
