/*
 * Declares the three fixed logo background options as a plain enum.
 */
package com.normetra.ui

enum class FundoDoLogo {
    NENHUM,
    PILULA_CLARA,
    PILULA_ESCURA,
}
