package com.normetra.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmPalette
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmAcao
import org.jetbrains.compose.resources.decodeToImageBitmap

const val MARCA_NORMETRA = "Normetra"

const val ASSINATURA_DO_NORMETRA = "Feito com $MARCA_NORMETRA"

/** O texto da marca, sem Compose: o nome da rede (ou Normetra, sem nome), e
 *  no monograma só a inicial, em maiúscula. */
internal fun textoDaMarca(nomeDaRede: String?, tamanho: TamanhoDaMarca): String {
    val nome = nomeDaRede ?: MARCA_NORMETRA
    // Trim comes before take(1), so leading spaces don't become the initial. A blank or empty name
    // gives an empty monogram.
    return if (tamanho == TamanhoDaMarca.MONOGRAMA) nome.trim().take(1).uppercase() else nome
}

/**
 * A marca da rede no topo da tela.
 *
 * Escolhe a versão do logo que combina com o tema (claro ou escuro, pela
 * luminância do fundo). Se há uma imagem que se decodifica, mostra o logo;
 * senão, mostra o nome da rede em texto. Sem nome, a marca é o Normetra.
 */
@ComposicaoForaDaCobertura
@Composable
fun MarcaNoTopo(
    nomeDaRede: String?,
    logoClaro: ByteArray?,
    logoEscuro: ByteArray?,
    tamanho: TamanhoDaMarca,
    modifier: Modifier = Modifier,
) {
    // Background luminance below 0.5 counts as a dark theme.
    val temaEscuro = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Without a network name the mark is always text, even if logo bytes are given.
    val versao = if (nomeDaRede == null) {
        VersaoDoLogo.SoONome
    } else {
        VersaoDoLogo.doTema(logoClaro, logoEscuro, temaEscuro)
    }
    val png = (versao as? VersaoDoLogo.Imagem)?.png
    // Um PNG que não se decodifica vira nulo, e a marca cai para o texto.
    val imagem = remember(png) {
        // A decode failure becomes null instead of an exception, and the mark falls back to text.
        png?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() }
    }

    // The name must be non-null here because it is the logo's content description.
    if (versao is VersaoDoLogo.Imagem && imagem != null && nomeDaRede != null) {
        LogoDaRede(imagem, versao.fundo, nomeDaRede, tamanho, modifier)
    } else {
        // Only ENTRADA uses the larger title. Every other size uses titulo2.
        val estilo = when (tamanho) {
            TamanhoDaMarca.ENTRADA -> PmType.titulo1
            else -> PmType.titulo2
        }
        val cor = LocalPmAcao.current.primariaComoTexto

        Text(
            text = textoDaMarca(nomeDaRede, tamanho),
            modifier = modifier,
            color = cor,
            style = estilo,
            fontWeight = FontWeight.Bold,
            // Uma linha e reticências: o nome que não cabe corta, não quebra.
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/** O logo da rede, com a pílula de fundo quando a versão pede uma. */
@ComposicaoForaDaCobertura
@Composable
private fun LogoDaRede(
    imagem: ImageBitmap,
    fundo: FundoDoLogo,
    nomeDaRede: String,
    tamanho: TamanhoDaMarca,
    modifier: Modifier,
) {
    // The padding comes after the background, so the pill colour also fills the padding around the
    // logo.
    val pilula = when (fundo) {
        FundoDoLogo.NENHUM -> Modifier
        FundoDoLogo.PILULA_CLARA -> Modifier
            .background(PmPalette.neutro0, CircleShape)
            .padding(horizontal = PmSpacing.s3, vertical = MedidasDaMarca.respiroDaPilula)
        FundoDoLogo.PILULA_ESCURA -> Modifier
            .background(PmPalette.neutro950, CircleShape)
            .padding(horizontal = PmSpacing.s3, vertical = MedidasDaMarca.respiroDaPilula)
    }

    // The caller's modifier sits outside the pill.
    Box(modifier.then(pilula)) {
        Image(
            bitmap = imagem,
            contentDescription = nomeDaRede,
            // A largura vai até três vezes a altura.
            modifier = Modifier.height(tamanho.altura).widthIn(max = tamanho.altura * 3),
            contentScale = ContentScale.Fit,
        )
    }
}

/** A assinatura pequena da Normetra. */
@ComposicaoForaDaCobertura
@Composable
fun AssinaturaDoNormetra(modifier: Modifier = Modifier) {
    // This is the same text as ASSINATURA_DO_NORMETRA.
    Text(
        text = "Feito com $MARCA_NORMETRA",
        modifier = modifier,
        style = PmType.legenda,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
