package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.operador.caixa.SituacaoDoCaixa
import com.normetra.tema.ComposicaoForaDaCobertura

// Picks which section of the cash register screen to show for each state,
// followed by the error message when there is one.
@ComposicaoForaDaCobertura
@Composable
fun SituacaoDoCaixaNaTela(estado: EstadoDoCaixa, caixa: CaixaViewModel) {
    when (estado.situacao) {
        SituacaoDoCaixa.FECHADO -> Abertura(estado, caixa)
        // The open register shows its summary above the closing form.
        SituacaoDoCaixa.ABERTO -> {
            CaixaAberto(estado)
            Fechamento(estado, caixa)
        }
        SituacaoDoCaixa.DE_OUTRO_OPERADOR -> TrocaDeOperador(estado, caixa)
        SituacaoDoCaixa.CAIXA_DA_UNIDADE_ABERTO -> CaixaDaUnidadeAberto(estado)
        SituacaoDoCaixa.CAIXA_DA_UNIDADE_FECHADO -> Abertura(
            estado = estado,
            caixa = caixa,
            titulo = "Abrir caixa da unidade",
            acao = "Abrir caixa da unidade",
            explicacao = "O caixa da unidade vale para todos os computadores, celulares " +
                "e operadores. Informe o fundo de troco que está na gaveta; pode ser " +
                "R$ 0,00. Abrir precisa de internet."
        )
        // While the unit register is opening, only a loading button appears, and its click handler
        // does nothing, so pressing it again cannot start a second opening.
        SituacaoDoCaixa.ABRINDO_CAIXA_DA_UNIDADE -> BotaoPrimario(
            texto = "Abrir caixa da unidade",
            aoClicar = {},
            emCarregamento = true,
            habilitado = true
        )
        else -> Unit
    }
    // Runs after every branch, including states that show no section, so an error is never hidden
    // by the current situation.
    estado.erro?.let { MensagemDeErro(it) }
}
