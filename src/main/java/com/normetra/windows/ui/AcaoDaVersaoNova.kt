/*
 * Declares an enum with exactly two constants, TROCAR and PROCURAR.
 */
package com.normetra.windows.ui

enum class AcaoDaVersaoNova { TROCAR, PROCURAR }
