package com.normetra.operador.dinheiro

import com.normetra.dominio.ValorEmReais

/** O máximo do valor digitado: oito dígitos, isto é, R$ 999.999,99. */
private const val MAXIMO_EM_CENTAVOS = 99_999_999L

/** A base decimal de uma tecla de dígito. */
private const val BASE_DECIMAL = 10

/**
 * A apresentação de um valor que nasceu em centavos — o formato oficial mora no
 * domínio (`ValorEmReais`).
 */
object Reais {
    /**
     * Only delegates, so amounts here render exactly as the domain's ValorEmReais formats them.
     */
    fun formatar(centavos: Long): String = ValorEmReais.formatar(centavos)
}
