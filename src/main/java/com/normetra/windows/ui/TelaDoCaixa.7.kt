package com.normetra.windows.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.normetra.operador.caixa.CaixaViewModel
import com.normetra.operador.caixa.EstadoDoCaixa
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmType

/**
 * A tela do caixa: o turno, os movimentos de dinheiro e o fechamento do caixa.
 */
@Composable
fun TelaDoCaixa(
    caixa: CaixaViewModel,
    onEncerrar: () -> Unit,
    modifier: Modifier = Modifier,
    localOperacional: String = "",
) {
    val estado by caixa.estado.collectAsStateWithLifecycle()
    val recusas by caixa.recusas.collectAsStateWithLifecycle()
    val doMovimento by caixa.movimento.collectAsStateWithLifecycle()

    RaizComTecladoDoCaixa(
        estado = estado.estado,
        centavos = estado.valor.centavos,
        caixa = caixa,
        onEncerrar = onEncerrar,
        modifier = modifier,
    ) {
        // The strip is drawn above every state, including Falha and Fechado.
        Fita(localOperacional, estado.sessao)

        // Branches are tested top to bottom and the first match wins, so moving a case can change
        // which screen a state shows.
        when (val s = estado.estado) {
            is Sangria -> Sangria(s, caixa, estado.gravando)

            is SuprimentoDuplicado -> SuprimentoDuplicado(s, caixa, estado.gravando)

            is Recebimento ->
                Recebimento(
                    s,
                    caixa,
                    abatimentoCentavos = estado.abatimentoCentavos,
                    gravando = estado.gravando,
                    online = estado.online,
                )

            is MovimentoDuplicado -> MovimentoDuplicado(s, caixa, estado.gravando)

            is Movimento -> {
                // Any previous state other than Sangria is labelled as Suprimento, including one
                // that is neither.
                ValorDoMovimento(
                    estado = estado,
                    caixa = caixa,
                    tipo = if (s.anterior is Sangria) "Sangria" else "Suprimento",
                    identificacao =
                        if (s.anterior is Sangria) {
                            "fecha o fundo e a gaveta abre"
                        } else {
                            "entra no fundo e a gaveta abre"
                        },
                )
            }

            is Fechado ->
                ResumoDoFechamento(
                    data = s.data,
                    resumo = s.resumo,
                    contadoCentavos = s.contadoCentavos,
                    dinheiroCentavos = s.dinheiroCentavos,
                )

            is Falha -> TelaInoperante(titulo = s.titulo, detalhe = s.detalhe)

            is Cupom -> ConteudoDoCaixa(estado = estado, recusas = recusas, caixa = caixa, doMovimento = doMovimento)

            // AberturaCega and FechamentoCego are matched by equality, not by type, so only that
            // exact value reaches these screens.
            AberturaCega ->
                Abertura(
                    estado = estado,
                    caixa = caixa,
                    flutuanteCentavos = estado.fluxo.valor.centavos,
                    acao = "Abrir turno (Enter)",
                )

            FechamentoCego ->
                Fechamento(
                    estado = estado,
                    caixa = caixa,
                    acao = "Contar e fechar o dia",
                )

            else -> ConteudoDoCaixa(estado = estado, recusas = recusas, caixa = caixa, doMovimento = doMovimento)
        }
    }
}

/**
 * Fechamento cego: o operador conta o dinheiro e digita o valor; o esperado só aparece depois,
 * na conferência. O botão leva o rótulo da ação seguido de " (Enter)".
 */
@ComposicaoForaDaCobertura
@Composable
private fun Fechamento(
    estado: EstadoDoCaixa,
    caixa: CaixaViewModel,
    acao: String = "Confirmar contagem e fechar caixa",
) {
    TituloDeSecao("Fechamento cego")
    // The expected amount is never shown on this screen, so the count stays blind.
    Text(
        "Conte o dinheiro e informe o valor. O esperado s\u00f3 aparece depois, na confer\u00eancia.",
        style = PmType.corpo,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Rotulo("Valor contado")
    ValorEmReais(estado.valor.centavos, PmType.valorGrande)
    // remember(caixa) keeps the same function references across recompositions until the view
    // model changes. The keypad is disabled while saving, so the typed value cannot change
    // mid-write.
    TecladoDeValor(
        remember(caixa) { caixa::teclar },
        remember(caixa) { caixa::apagar },
        Modifier.fillMaxWidth(),
        !estado.gravando,
    )
    // With the label from TelaDoCaixa this reads "Contar e fechar o dia (Enter)". The button shows
    // loading for as long as the save runs.
    BotaoPrimario(
        "$acao (Enter)",
        remember(caixa) { caixa::fechar },
        carregando = estado.gravando,
        largo = true,
    )
}
