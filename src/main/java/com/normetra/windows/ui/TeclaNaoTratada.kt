/*
 * A key handler that returns false for every KeyEvent, consuming none.
 */
package com.normetra.windows.ui

import androidx.compose.ui.input.key.KeyEvent

private object TeclaNaoTratada : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean = false
}
