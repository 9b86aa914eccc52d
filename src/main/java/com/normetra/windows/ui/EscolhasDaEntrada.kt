package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.EstadoDasEscolhas
import com.normetra.operador.entrada.PainelDaEntrada
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing

/**
 * Each field opens its own panel through the view model; habilitado gates both the taps and
 * whether the open panel is drawn at all.
 */
@ComposicaoForaDaCobertura
@Composable
fun EscolhasDaEntrada(
    estado: EstadoDasEscolhas,
    escolhas: EscolhasDaEntradaViewModel,
    habilitado: Boolean,
) {
    TituloDeSecao("Veículo e vaga")
    MaisUsados(estado, habilitado, escolhas::escolherVeiculo)

    CampoDeEscolha(
        rotulo = "Vaga",
        valor = estado.rotuloDaVaga,
        vazio = estado.vaga == null,
        extra = estado.origemDaVaga,
        habilitado = habilitado,
        aoTocar = { escolhas.abrir(PainelDaEntrada.VAGA) },
    )
    // Emptiness follows the brand alone, so the field counts as filled once a brand is set.
    CampoDeEscolha(
        rotulo = "Marca e modelo",
        valor = estado.rotuloDoVeiculo,
        vazio = estado.marca == null,
        extra = estado.origemDoVeiculo,
        habilitado = habilitado,
        aoTocar = { escolhas.abrir(PainelDaEntrada.VEICULO) },
    )
    // Colour and category split the row in equal halves.
    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.S3)) {
        Column(modifier = Modifier.weight(1f)) {
            CampoDeEscolha(
                rotulo = "Cor",
                valor = estado.rotuloDaCor,
                vazio = estado.cor == null,
                extra = estado.origemDaCor,
                habilitado = habilitado,
                aoTocar = { escolhas.abrir(PainelDaEntrada.COR) },
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            // When the category comes from the chosen model, the field stays locked even with
            // editing enabled, and shows "do modelo" in place of an origin.
            CampoDeEscolha(
                rotulo = "Categoria",
                valor = estado.rotuloDaCategoria,
                vazio = estado.categoria == null,
                extra = if (estado.categoriaDoModelo) "do modelo" else null,
                habilitado = habilitado && !estado.categoriaDoModelo,
                aoTocar = { escolhas.abrir(PainelDaEntrada.CATEGORIA) },
            )
        }
    }

    // O painel aberto só aparece com a edição habilitada.
    estado.painel?.takeIf { habilitado }?.let { painel ->
        Painel {
            ListaDaEscolha(
                painel = painel,
                estado = estado,
                escolhas = escolhas,
            )
        }
    }

}
