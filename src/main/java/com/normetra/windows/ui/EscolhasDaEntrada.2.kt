package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.EstadoDasEscolhas
import com.normetra.operador.entrada.PainelDaEntrada
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

/**
 * Os campos da ficha editáveis: a marca + modelo a partir do catálogo, a cor e a
 * categoria. Quando a categoria vem do modelo, o campo mostra "do modelo" e não abre.
 *
 * Cada campo abre um painel de escolha ([PainelDaEntrada]) no mesmo modal.
 *
 * @param habilitado `false` com a entrada fechada ou travada: os campos ficam exibidos,
 * cada um com o rótulo dizendo o que falta, mas não abrem, e o painel de escolha não aparece.
 */
@ComposicaoForaDaCobertura
@Composable
fun EscolhasDoVeiculo(
    estado: EstadoDasEscolhas,
    escolhas: EscolhasDaEntradaViewModel,
    habilitado: Boolean,
) {
    // Remembered per view model so each recomposition passes the same lambda instance. Otherwise
    // the child would get a new one every time.
    val aoEscolherVeiculo = remember(escolhas) { escolhas::escolherVeiculo }
    MaisUsados(estado, habilitado, aoEscolherVeiculo)

    val aoAbrirVeiculo = remember(escolhas) { { escolhas.abrir(PainelDaEntrada.VEICULO) } }
    CampoDeEscolha(
        rotulo = "Marca e modelo",
        valor = estado.rotuloDoVeiculo,
        vazio = estado.marca == null,
        extra = null,
        habilitado = habilitado,
        aoTocar = aoAbrirVeiculo,
    )

    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3)) {
        // Equal weights split the row in half between colour and category.
        Column(modifier = Modifier.weight(1f)) {
            val aoAbrirCor = remember(escolhas) { { escolhas.abrir(PainelDaEntrada.COR) } }
            CampoDeEscolha(
                rotulo = "Cor",
                valor = estado.rotuloDaCor,
                vazio = estado.cor == null,
                extra = null,
                habilitado = habilitado,
                aoTocar = aoAbrirCor,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            val aoAbrirCategoria = remember(escolhas) { { escolhas.abrir(PainelDaEntrada.CATEGORIA) } }
            CampoDeEscolha(
                rotulo = "Categoria",
                valor = estado.rotuloDaCategoria,
                vazio = estado.categoria == null,
                extra = if (estado.categoriaDoModelo) "do modelo" else null,
                habilitado = habilitado && !estado.categoriaDoModelo,
                aoTocar = aoAbrirCategoria,
            )
        }
    }

    // Copied to a local so the null check below smart-casts it to non-null for ListaDaEscolha.
    val painel = estado.painel
    // The panel shows only while the fields are enabled. A closed or locked entry that still has a
    // panel set draws none.
    if (habilitado && painel != null) {
        Painel {
            ListaDaEscolha(painel, estado, escolhas)
        }
    }
}
