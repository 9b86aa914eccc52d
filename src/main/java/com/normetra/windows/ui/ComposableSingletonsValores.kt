/*
 * Holds keypad key contents as lambdas created once in the object: two pass a literal text to
 * TextoDaTecla, and one draws an icon.
 */
package com.normetra.windows.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Contents of the keypad keys that do not depend on state.
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsValores {
    internal val tecla00: @Composable () -> Unit =
        { TextoDaTecla("00") }

    internal val tecla0: @Composable () -> Unit = { TextoDaTecla("0") }

    /**
     * Draws Icones.apagar as an Icon, with "Apagar" as its accessibility description.
     */
    internal val iconeApagar: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icones.apagar,
                contentDescription = "Apagar",
            )
        }
}
