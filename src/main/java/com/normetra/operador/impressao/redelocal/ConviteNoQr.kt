package com.normetra.operador.impressao.redelocal

/**
 * O que o QR da tela do Windows carrega: tudo o que o celular precisa para
 * achar o Windows e abrir a conversa.
 *
 * @param endereco o endereço do Windows na rede.
 * @param porta onde o programa do Windows está escutando.
 * @param codigo o código de pareamento, já normalizado.
 */
data class ConviteNoQr(
    val endereco: String,
    val porta: Int,
    val codigo: String,
) {

    /**
     * O convite em texto, do jeito que vai desenhado no QR:
     * `normetra-parear:1:192.168.0.10:47680:123456`
     */
    fun texto(): String = listOf(PREFIXO, 1, endereco, porta, codigo).joinToString(SEPARADOR)

    companion object {
        private const val PREFIXO = "normetra-parear"
        private const val SEPARADOR = ":"
        private const val PARTES = 5

        /**
         * Lê o convite do jeito que o Windows o desenhou.
         *
         * @return `null` se o texto não for um convite válido.
         */
        fun ler(texto: String): ConviteNoQr? {
            // Splitting on ":" means an address containing colons, such as IPv6, gives more than
            // five parts and is rejected.
            val partes = texto.trim().split(SEPARADOR)

            // The version is compared as text, so "01" fails here.
            if (partes.size != PARTES || partes[0] != PREFIXO || partes[1] != "1") return null

            // A port that is not numeric or lies outside 1..65535 rejects the whole invite.
            val porta = partes[3].toIntOrNull()?.takeIf { it in PORTAS_VALIDAS } ?: return null
            val codigo = CodigoDoPareamento.normalizar(partes[4]) ?: return null
            // Only a blank address is rejected; the text is not checked to be an IPv4 address.
            val endereco = partes[2].takeIf { it.isNotBlank() } ?: return null

            return ConviteNoQr(endereco, porta, codigo)
        }
    }
}
