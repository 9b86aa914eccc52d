package com.normetra.windows.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.operador.entrada.CadastroOferecido
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.EstadoDasEscolhas
import com.normetra.operador.entrada.VeiculoDoCatalogo
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

@ComposicaoForaDaCobertura
@Composable
private fun CadastroNaBusca(oferta: CadastroOferecido, estado: EstadoDasEscolhas, escolhas: EscolhasDaEntradaViewModel) {
    // Taps are ignored while a registration is running, so a second tap cannot start another
    // registration.
    OpcaoDaLista(
        texto = oferta.rotulo,
        marcada = false,
        extra = oferta.legenda,
        aoTocar = { if (!estado.cadastrando) escolhas.cadastrarDaBusca() },
    )

    // O cadastro pede a categoria do modelo novo.
    if (estado.cadastroPrecisaDeCategoria) {
        Rotulo("Categoria do modelo novo")
        // The pills are disabled during registration, for the same reason as the tap guard above.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        ) {
            estado.categorias.forEach { categoria ->
                OpcaoEmPilula(
                    texto = categoria.nome,
                    marcada = false,
                    habilitada = !estado.cadastrando,
                    aoTocar = { escolhas.escolherCategoria(categoria, false) },
                )
            }
        }
    }

    if (estado.cadastrando) {
        Text(
            text = "Cadastrando…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )
    }
    estado.erroDoCadastro?.let { MensagemDeErro(it) }
}

@ComposicaoForaDaCobertura
@Composable
private fun MaisUsados(estado: EstadoDasEscolhas, habilitado: Boolean, aoEscolher: (VeiculoDoCatalogo) -> Unit) {
    // An empty list renders nothing, not even an empty scrolling row.
    if (estado.maisUsados.isEmpty()) return
    // Lista horizontal com rolagem.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.Top,
    ) {
        estado.maisUsados.forEach { veiculo ->
            val nome = veiculo.modelo?.nome ?: veiculo.marca.nome
            // Only models are compared, so every entry with the same model is marked, and a
            // brand-only entry (null modelo) is marked when estado.modelo is null too.
            val marcada = veiculo.modelo == estado.modelo
            OpcaoEmPilula(
                texto = nome,
                marcada = marcada,
                habilitada = habilitado,
                aoTocar = { aoEscolher(veiculo) },
            )
        }
    }
}
