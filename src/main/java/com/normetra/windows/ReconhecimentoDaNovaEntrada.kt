/*
 * Looks up a plate among MensalistasLocais, scoped to the given Unidade's id, and yields an
 * EntradaDoMensalista or null.
 */
package com.normetra.windows

import com.normetra.operador.mensalista.EntradaDoMensalista
import com.normetra.operador.mensalista.MensalistasLocais
import com.normetra.operador.sincronizacao.Unidade

internal class ReconhecimentoDaNovaEntrada(
    private val mensalistas: MensalistasLocais,
    private val unidade: Unidade,
) : suspend (String) -> EntradaDoMensalista? {

    /**
     * The unit id is read again on every call, not once at construction.
     */
    override suspend fun invoke(placa: String): EntradaDoMensalista? =
        mensalistas.reconhecer(placa, unidade.id)
}
