package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.ui.MarcaNoTopo
import com.normetra.ui.TamanhoDaMarca

/**
 * A marca da rede atendida: o nome e os logos lidos de
 * [LocaisDasTelas.marca], no tamanho pedido.
 */
@ComposicaoForaDaCobertura
@Composable
fun MarcaDaRede(
    tamanho: TamanhoDaMarca,
    modifier: Modifier = Modifier,
) {
    // The nearest provided brand wins; with none provided, the NORMETRA default applies.
    val marca = LocaisDasTelas.marca.current

    // Both logo variants are passed on; MarcaNoTopo decides which one shows.
    MarcaNoTopo(
        nomeDaRede = marca.nomeDaRede,
        logoClaro = marca.logoClaro,
        logoEscuro = marca.logoEscuro,
        tamanho = tamanho,
        modifier = modifier,
    )
}
