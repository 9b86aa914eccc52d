/*
 * Exposes the voucher lookup of DescontosLocais as a suspending one-argument function, so callers
 * need only the function type.
 */
package com.normetra.windows

import com.normetra.operador.desconto.BuscaDoVoucher
import com.normetra.operador.desconto.DescontosLocais

/** Referência para a busca de voucher. */
class ReferenciaBuscaVoucher(
    private val receiver: DescontosLocais
) : suspend (String) -> BuscaDoVoucher {
    override suspend fun invoke(codigo: String): BuscaDoVoucher = receiver.buscarVoucher(codigo)
}
