/*
 * Holds two border thicknesses: 1 dp for thin and 2 dp for strong.
 */
package com.normetra.ui

import androidx.compose.ui.unit.dp

object Bordas {
    val fina = 1.dp
    val forte = 2.dp
}
