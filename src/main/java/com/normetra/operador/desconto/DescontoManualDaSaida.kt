package com.normetra.operador.desconto

import com.normetra.calculo.DescontoManual

/** Desconto manual da saída, com motivo e autorização. */
data class DescontoManualDaSaida(
    val tipo: TipoDoManual,
    val valor: Long,
    val motivo: String,
    val autorizacao: AutorizacaoDoDesconto,
) {
    /** O desconto no formato do motor de cálculo; motivo e autorização não entram. */
    fun paraMotor(): DescontoManual = DescontoManual(tipo.valor, valor)
}
