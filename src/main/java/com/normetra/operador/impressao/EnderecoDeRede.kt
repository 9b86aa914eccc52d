package com.normetra.operador.impressao

/**
 * Onde acha uma impressora de rede: IP e porta da RAW.
 */
data class EnderecoDeRede(val ip: String, val porta: Int) {

    /** IP e porta no formato "ip:porta". */
    val texto: String get() = "$ip:$porta"

    /** Identificador com o prefixo "rede:". */
    val id: String get() = "rede:$texto"

    companion object {
        const val PORTA_PADRAO = 9100

        /** Valida campo a campo; devolve null se algum estiver ruim. */
        fun ler(ip: String, porta: String): EnderecoDeRede? {
            val ipLimpo = ip.trim().takeIf(::ipv4Valido) ?: return null
            // The port is trimmed. Text that is not a number, or is out of range, gives null.
            val portaLimpa = porta.trim().toIntOrNull()?.takeIf { it in FAIXA_DA_PORTA }
                ?: return null
            return EnderecoDeRede(ipLimpo, portaLimpa)
        }

        /** Recompõe o endereço a partir do id salvo. Null se não for de rede. */
        fun doId(id: String): EnderecoDeRede? {
            // removePrefix returns the same string when "rede:" is absent, so the inequality check
            // tells a network id from any other kind.
            val texto = id.removePrefix("rede:").takeIf { it != id } ?: return null
            // The split is at the last ':'. Without one, the port is "" and ler returns null.
            return ler(texto.substringBeforeLast(':'), texto.substringAfterLast(':', ""))
        }

        private fun ipv4Valido(ip: String): Boolean {
            val partes = ip.split('.')
            // Each part must be 1 to 3 digits and at most 255, so "256" fails but "010" passes.
            return partes.size == 4 && partes.all { parte ->
                parte.length in 1..3 && parte.all { it.isDigit() } && parte.toInt() <= 255
            }
        }
    }
}
