package com.normetra.tema

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.normetra.dominio.CorRgb
import com.normetra.dominio.CoresDaRede
import com.normetra.dominio.CoresDoTema

/**
 * Converte o domínio puro de cores da rede para o tema Compose.
 */

/** Uma cor ARGB do domínio → Color do Compose. */
val CorRgb.naTela: Color
    get() = Color(argb)

private fun acaoDoDesign(esquema: ColorScheme) =
    PmAcaoColors(
        esquema.primary,
        esquema.primary,
        PmPalette.Coral100,
        PmPalette.Coral700,
    )

val PmAcaoLight: PmAcaoColors = acaoDoDesign(PmLightColorScheme)
val PmAcaoDark: PmAcaoColors = acaoDoDesign(PmDarkColorScheme)

/**
 * Used when nothing provides a value, and it is the light action set.
 */
val LocalPmAcao: ProvidableCompositionLocal<PmAcaoColors> = staticCompositionLocalOf { PmAcaoLight }

/**
 * Sobrescreve SÓ o eixo da rede (primary/secondary e o que do M3 deriva
 * delas); o resto do design system fica intacto (errors, tertiary,
 * surface-container-*, onSurfaceVariant). Rede sem primária ⇒ o próprio
 * esquema retorna; rede sem secundária ⇒ secundária fica a do design.
 */
fun ColorScheme.comARede(cores: CoresDoTema): ColorScheme {
    val primariaDaRede = cores.primaria
    val secundariaDaRede = cores.secundaria
    // Without a network primary the same scheme is returned. Otherwise the container and surface
    // tint take the primary color itself.
    val comPrimaria =
        if (primariaDaRede == null) this
        else
            copy(
                primary = primariaDaRede.cor.naTela,
                onPrimary = primariaDaRede.textoSobre.naTela,
                primaryContainer = primariaDaRede.cor.naTela,
                onPrimaryContainer = primariaDaRede.textoSobre.naTela,
                surfaceTint = primariaDaRede.cor.naTela,
            )
    // The secondary is copied onto comPrimaria, so the primary and secondary overrides combine.
    // Only secondary and onSecondary change.
    return if (secundariaDaRede == null) comPrimaria
    else
        comPrimaria.copy(
            secondary = secundariaDaRede.cor.naTela,
            onSecondary = secundariaDaRede.textoSobre.naTela,
        )
}

/** Tema do app inteiro: Normetra + cores da rede. */
@ComposicaoForaDaCobertura
@Composable
fun NormetraTheme(
    coresDaRede: CoresDaRede,
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Resolved once, so the action local and the color scheme use the same mode's colors.
    val cores = coresDaRede.doTema(dark)
    // This overload sets the base design theme first. The inner MaterialTheme reads
    // MaterialTheme.colorScheme from it, so the network colors are layered over the light or dark
    // design scheme.
    NormetraTheme(dark = dark) {
        CompositionLocalProvider(
            LocalPmAcao provides (if (dark) PmAcaoDark else PmAcaoLight).comARede(cores)
        ) {
            MaterialTheme(colorScheme = MaterialTheme.colorScheme.comARede(cores), content = content)
        }
    }
}
