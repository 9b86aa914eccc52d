/*
 * Builds the app's Material 3 theme along with extra color sets that the Material color scheme has
 * no slots for. Each extra set comes as a light and a dark value, and NormetraTheme picks one
 * value of each pair from a single dark flag. The chosen status, vaga and fila sets go into
 * CompositionLocals. The chosen color scheme, the shapes and the typography go to MaterialTheme.
 * Fonts and typography are composable getters, so they can be read only from composable code.
 */
package com.normetra.tema

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.normetra.tema.recursos.Res
import com.normetra.tema.recursos.geist_mono_variable
import com.normetra.tema.recursos.plus_jakarta_sans_variable

// Tokens de status estendidos, nas versões light e dark.
val PmStatusLight = PmStatusColors(
    Color(0xFF027E47),
    Color(0xFF016337),
    Color(0xFFDAF5E2),
    Color(0xFF014A27),
    Color(0xFFCA990B),
    Color(0xFF694E04),
    Color(0xFFF8ECD1),
    Color(0xFF4E3902),
    Color(0xFFC21725),
    Color(0xFF9E0117),
    Color(0xFFFEE7E4),
    Color(0xFF78000E),
    Color(0xFF067398),
    Color(0xFF035B79),
    Color(0xFFD9F1FE),
    Color(0xFF01435B),
    Color(0xFFC86701),
    Color(0xFF15172A),
    Color(0xFF7E3F01),
    Color(0xFFFEE8D9),
    Color(0xFF5F2E01),
    Color(0xFF047781),
    Color(0xFF055E66),
    Color(0xFFD8F3F6),
    Color(0xFF00464C),
    Color(0xFFB51C79),
    Color(0xFF940360),
    Color(0xFFFFE5F0),
    Color(0xFF700048),
    Color(0xFF3452EA),
    Color(0xFF253CC4),
    Color(0xFFE6EDFE),
    Color(0xFF192999),
    Color(0xFF15172A),
)

/**
 * Arguments are positional, and this list and PmStatusLight both pass 34 colors. The nth value
 * here fills the same PmStatusColors parameter as the nth value there, so inserting or moving one
 * entry shifts every later entry, in this mode only.
 */
val PmStatusDark = PmStatusColors(
    Color(0xFF3FBC77),
    Color(0xFF83D7A1),
    Color(0xFF023219),
    Color(0xFFDAF5E2),
    Color(0xFFCA990B),
    Color(0xFFE2BB67),
    Color(0xFF362600),
    Color(0xFFF8ECD1),
    Color(0xFFFC6D67),
    Color(0xFFFEA69E),
    Color(0xFF530108),
    Color(0xFFFEE7E4),
    Color(0xFF3AAFDF),
    Color(0xFF7FCCF1),
    Color(0xFF012D3F),
    Color(0xFFD9F1FE),
    Color(0xFFE78537),
    Color(0xFF15172A),
    Color(0xFFF9AD79),
    Color(0xFF421E00),
    Color(0xFFFEE8D9),
    Color(0xFF25B6C3),
    Color(0xFF79D1DB),
    Color(0xFF022F34),
    Color(0xFFD8F3F6),
    Color(0xFFEF6DB1),
    Color(0xFFFF9ECC),
    Color(0xFF4E0131),
    Color(0xFFFFE5F0),
    Color(0xFF799CFF),
    Color(0xFFA7BFFE),
    Color(0xFF0E196D),
    Color(0xFFE6EDFE),
    Color(0xFF15172A),
)

// Cores por tipo de vaga, light/dark.
val PmVagaLight = PmVagaColors(
    Color(0xFF009E5A),
    Color(0xFFC21725),
    Color(0xFFCA990B),
    Color(0xFF5177FE),
    Color(0xFFBDC1CB),
    Color(0xFFB51C79),
    Color(0xFF253CC4),
    Color(0xFF067398),
    Color(0xFF047781),
    Color(0xFF4E525E),
)

/**
 * The same positional rule as the status sets applies: ten colors, each matched by position to the
 * entry at the same place in PmVagaLight.
 */
val PmVagaDark = PmVagaColors(
    Color(0xFF3FBC77),
    Color(0xFFFC6D67),
    Color(0xFFCA990B),
    Color(0xFF799CFF),
    Color(0xFF636976),
    Color(0xFFEF6DB1),
    Color(0xFFCCDAFF),
    Color(0xFF7FCCF1),
    Color(0xFF79D1DB),
    Color(0xFFBDC1CB),
)

// Cores da fila, light/dark.
val PmFilaLight = PmFilaColors(
    naFila = Color(0xFF7F8592),
    aceito = Color(0xFFA77D00),
    pronto = Color(0xFF027E47),
    entregue = Color(0xFF5177FE),
)

/**
 * Named arguments make the order irrelevant here, but each of the four names is set in both the
 * light and the dark set.
 */
val PmFilaDark = PmFilaColors(
    naFila = Color(0xFF9CA1AE),
    aceito = Color(0xFFCA990B),
    pronto = Color(0xFF3FBC77),
    entregue = Color(0xFFA7BFFE),
)

/**
 * Unlike the status, vaga and fila sets, these are not switched by NormetraTheme or provided
 * through a CompositionLocal. Code that uses them picks PmGraficoLight or PmGraficoDark itself.
 */
val PmGraficoLight = PmGraficoColors(
    dinheiro = Color(0xFF16A66A),
    credito = Color(0xFF2F4BF0),
    debito = Color(0xFF56B4E9),
    pix = Color(0xFFF5B81E),
    tag = Color(0xFFD63A8E),
    convenio = Color(0xFFFF6A45),
)

/**
 * Uses the same six named slots as PmGraficoLight, so a slot added to one should get a value in
 * both.
 */
val PmGraficoDark = PmGraficoColors(
    dinheiro = Color(0xFF3DD38F),
    credito = Color(0xFF8CA0FF),
    debito = Color(0xFF8ED0F7),
    pix = Color(0xFFF8C84A),
    tag = Color(0xFFF06AB6),
    convenio = Color(0xFFFF8A6A),
)

/**
 * Esquemas Material 3 do Normetra. Os slots não informados ficam com o default do M3.
 */
val PmLightColorScheme = lightColorScheme(
    primary = Color(0xFF3452EA),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE6EDFE),
    onPrimaryContainer = Color(0xFF192999),
    secondary = Color(0xFFF77555),
    onSecondary = Color(0xFF15172A),
    secondaryContainer = Color(0xFFFFE7E0),
    onSecondaryContainer = Color(0xFF701800),
    tertiary = Color(0xFFB51C79),
    tertiaryContainer = Color(0xFFFFE5F0),
    onTertiaryContainer = Color(0xFF700048),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF15172A),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF15172A),
    surfaceVariant = Color(0xFFF6F7F8),
    onSurfaceVariant = Color(0xFF4E525E),
    error = Color(0xFFC21725),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFFEE7E4),
    onErrorContainer = Color(0xFF78000E),
    outline = Color(0xFFBDC1CB),
    outlineVariant = Color(0xFFEBEDF0),
)

/**
 * Sets the same 23 slots as PmLightColorScheme. Slots left out of both, such as onTertiary, take
 * darkColorScheme's own defaults, which differ from lightColorScheme's.
 */
val PmDarkColorScheme = darkColorScheme(
    primary = Color(0xFFA7BFFE),
    onPrimary = Color(0xFF15172A),
    primaryContainer = Color(0xFF192999),
    onPrimaryContainer = Color(0xFFE6EDFE),
    secondary = Color(0xFFF77555),
    onSecondary = Color(0xFF15172A),
    secondaryContainer = Color(0xFF4E0E00),
    onSecondaryContainer = Color(0xFFFFE7E0),
    tertiary = Color(0xFFEF6DB1),
    tertiaryContainer = Color(0xFF4E0131),
    onTertiaryContainer = Color(0xFFFFE5F0),
    background = Color(0xFF15172A),
    onBackground = Color(0xFFF6F7F8),
    surface = Color(0xFF1D2036),
    onSurface = Color(0xFFF6F7F8),
    surfaceVariant = Color(0xFF393D46),
    onSurfaceVariant = Color(0xFFBDC1CB),
    error = Color(0xFFFC6D67),
    onError = Color(0xFF15172A),
    errorContainer = Color(0xFF530108),
    onErrorContainer = Color(0xFFFEE7E4),
    outline = Color(0xFF636976),
    outlineVariant = Color(0xFF393D46),
)

/** Raios: 6 / 10 / 16 / 20 / 28 dp. */
val pmShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/** Tokens estendidos; providos pelo [NormetraTheme] conforme o modo claro/escuro. */
val LocalPmStatus = staticCompositionLocalOf { PmStatusLight }
/**
 * Like LocalPmStatus above, these are static locals whose default is the light set. A read outside
 * NormetraTheme returns the light values instead of failing. When the provided value changes, as
 * when dark flips, the whole content below the provider recomposes, not only the code that reads
 * it.
 */
val LocalPmVaga = staticCompositionLocalOf { PmVagaLight }
/**
 * Outside NormetraTheme, a read yields PmFilaLight even if the system is in dark mode.
 */
val LocalPmFila = staticCompositionLocalOf { PmFilaLight }

/**
 * Famílias de fonte variáveis carregadas dos recursos; @Composable porque a leitura
 * do recurso de fonte exige contexto de composição.
 */
val pmSans: FontFamily @Composable get() = fonteVariavel(Res.font.plus_jakarta_sans_variable)
/**
 * Like pmSans, this is a getter with no backing field, so fonteVariavel runs on every read, and
 * only from composable code.
 */
val pmMono: FontFamily @Composable get() = fonteVariavel(Res.font.geist_mono_variable)

/**
 * Tipografia do tema montada a partir dos estilos de [PmType]; os slots M3 não
 * informados ficam com o default.
 */
val PmTypography: Typography
    /**
     * As a getter rather than a stored value, it builds a new Typography each time it is read.
     * NormetraTheme reads it once per composition of its body and hands the result to
     * MaterialTheme.
     */
    @Composable get() {
    return Typography(
        displayLarge = PmType.display,
        headlineLarge = PmType.titulo1,
        headlineMedium = PmType.titulo2,
        headlineSmall = PmType.titulo3,
        bodyLarge = PmType.corpo,
        bodyMedium = PmType.corpoSm,
        bodySmall = PmType.legenda,
        labelLarge = PmType.rotulo,
    )
}

/**
 * Example: dark = true selects PmStatusDark, PmVagaDark, PmFilaDark and PmDarkColorScheme
 * together, while pmShapes and PmTypography are the same in both modes. The default follows the
 * system setting when the theme composes, and passing an explicit value overrides it.
 */
@ComposicaoForaDaCobertura
@Composable
fun NormetraTheme(
    dark: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The extended tokens are provided around MaterialTheme, so content reads both the Material
    // values and these locals from one call.
    CompositionLocalProvider(
        LocalPmStatus provides if (dark) PmStatusDark else PmStatusLight,
        LocalPmVaga provides if (dark) PmVagaDark else PmVagaLight,
        LocalPmFila provides if (dark) PmFilaDark else PmFilaLight,
    ) {
        // content is passed straight through and runs inside both layers, so it sees the extended
        // tokens and the Material theme together.
        MaterialTheme(
            colorScheme = if (dark) PmDarkColorScheme else PmLightColorScheme,
            shapes = pmShapes,
            typography = PmTypography,
            content = content,
        )
    }
}
