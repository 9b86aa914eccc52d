package com.normetra.operador.desconto

/** O que o carrinho mostra ao abrir o desconto: o valor bruto, o disponível e,
 *  quando há um manual, o devido sem ele. */
data class BaseDoDesconto(
    val valorBruto: Long,
    val disponivel: Long,
    val devidoSemOManual: Long? = null,
) {
    /** O bruto para o limite: o devido sem o manual menos [valor], nunca negativo;
     *  sem ele, o valor bruto. */
    fun brutoDoLimite(valor: Long): Long =
        devidoSemOManual?.let { (it - valor).coerceAtLeast(0) } ?: valorBruto
}
