package com.normetra.ticket

import com.normetra.cripto.Cripto

/**
 * Um formato de identificador legível pelo operador: sempre maiúsculo, sem prefixo.
 *
 * A Crockford Base32 omite I, L, O e U para não confundir na leitura, e todo formato canônico
 * se restringe a esse alfabeto.
 */
 data class Formato(val nome: String, val tamanho: Int) {
    /**
     * Gera um valor aleatório.
     *
     * A fonte de bytes é a que o chamador informa; o padrão é [Cripto.bytesAleatorios].
     */
    fun gerar(aleatorio: (Int) -> ByteArray = Cripto::bytesAleatorios): String {
        // Masking with 31 keeps the low five bits, so each random byte becomes one index from 0 to
        // 31. For example, byte -1 (0xFF) gives 31, which is Z. Since 256 is a multiple of 32,
        // uniform bytes give uniform symbols.
        return aleatorio(tamanho).joinToString("") { ALFABETO[it.toInt() and MASCARA_SIMBOLO].toString() }
    }

    /** Verdadeiro quando o valor já está na forma canônica: tamanho certo e dentro do alfabeto. */
    fun canonico(valor: String): Boolean =
        valor.length == tamanho && valor.all { it in ALFABETO }

    /**
     * Corrige o que o operador digitou: maiúsculas, `-` decorativo removido e a ambiguidade
     * de Crockford resolvida (O→0; I e L→1). Não mapeia U.
     *
     * @throws CodigoInvalido quando, após a limpeza, o valor não bate com o formato do campo.
     */
    fun normalizar(entrada: String): String {
        // Uppercasing comes first so that lowercase o, i and l are also mapped. A U stays as it is
        // and fails the alphabet check.
        val valor =
            entrada
                .uppercase()
                .replace("-", "")
                .replace('O', '0')
                .replace('I', '1')
                .replace('L', '1')
        if (!canonico(valor)) throw CodigoInvalido(entrada)
        return valor
    }

    companion object {
        /**
         * O alfabeto da Crockford Base32. Omite I, L, O e U para não confundir na leitura.
         * Todo formato legível se restringe a estes 32 símbolos.
         */
        const val ALFABETO = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private const val MASCARA_SIMBOLO = 31

        /** Número do ticket. */
        val NUMERO_TICKET = Formato("número do ticket", 8)

        /** Código de retirada. */
        val CODIGO_RETIRADA = Formato("código de retirada", 6)

        /** Código do voucher. */
        val CODIGO_VOUCHER = Formato("código do voucher", 10)
    }
}
