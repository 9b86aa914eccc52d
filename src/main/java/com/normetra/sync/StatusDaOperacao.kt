/*
 * Maps each upload result's status text to a value; any unknown text fails parsing.
 */
package com.normetra.sync

internal enum class StatusDaOperacao(val valor: String) {
    APLICADO("aplicado"),
    DUPLICADO("duplicado"),
    /**
     * Only this status gets reported to the listener as rejected.
     */
    REJEITADO("rejeitado"),
}
