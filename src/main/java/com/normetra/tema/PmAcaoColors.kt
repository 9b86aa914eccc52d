package com.normetra.tema

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import com.normetra.dominio.CorDaRede
import com.normetra.dominio.CoresDoTema

/**
 * As cores dos elementos de ação em estado selecionado ou ativo.
 *
 * [comARede] sobrepõe a estas cores as cores escolhidas para a rede.
 */
@Immutable
data class PmAcaoColors(
    /** A primária da rede usada como texto. */
    val primariaComoTexto: Color,
    /** O texto sobre a primária da rede, usado no item ativo. */
    val sobreItemAtivo: Color,
    /** O fundo do avatar; vem da secundária da rede, não da primária. */
    val fundoDoAvatar: Color,
    val sobreOAvatar: Color,
) {
    /**
     * Devolve estas cores com as cores da rede por cima.
     *
     * Cada cor da rede que falta mantém a cor atual no lugar dela.
     */
    fun comARede(cores: CoresDoTema): PmAcaoColors {
        // Either colour may be null; with both null the same instance comes back unchanged, and a
        // missing one leaves its two fields as they were.
        val primaria: CorDaRede? = cores.primaria
        // The secondary copies from comPrimaria rather than this, so the primary's changes
        // survive; the two steps touch separate fields.
        val secundaria: CorDaRede? = cores.secundaria

        /* A primária define o texto de ação e o item ativo. Só mexe aqui quando ela existe. */
        val comPrimaria = if (primaria == null) this else copy(
            primariaComoTexto = primaria.comoTexto.naTela,
            sobreItemAtivo = primaria.textoSobre.naTela,
        )

        /* A secundária pinta o avatar; o texto sobre ela vai para o texto do avatar. */
        return if (secundaria == null) comPrimaria else comPrimaria.copy(
            fundoDoAvatar = secundaria.cor.naTela,
            sobreOAvatar = secundaria.textoSobre.naTela,
        )
    }
}
