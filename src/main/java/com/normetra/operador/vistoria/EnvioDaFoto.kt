package com.normetra.operador.vistoria

import kotlin.time.Instant

/**
 * Uma foto a enviar: a chave do arquivo e o endereço para onde mandá-la.
 */
internal class EnvioDaFoto(
    // A chave do arquivo.
    val arquivoKey: String,
    // O endereço para o qual mandar a foto.
    val url: String,
    // Depois daqui o endereço não vale mais; null nunca vale.
    private val expiraEm: Instant?,
) {
    // O endereço vale só se expira depois do instante dado.
    fun valeEm(instante: Instant): Boolean = expiraEm != null && expiraEm > instante
}
