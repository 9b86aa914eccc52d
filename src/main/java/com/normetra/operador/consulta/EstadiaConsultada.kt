package com.normetra.operador.consulta

import com.normetra.dados.StatusDaEstadia

/**
 * Uma estadia como a consulta a devolve. `encerrada` diz se o status é o de estadia encerrada.
 */
public data class EstadiaConsultada(
    public val id: String,
    public val placa: String?,
    public val numeroTicket: String?,
    public val entradaEm: String,
    public val vagaId: String?,
    public val vaga: String?,
    public val marca: String?,
    public val modelo: String?,
    public val cor: String?,
    public val status: String = StatusDaEstadia.ABERTA.valor,
    public val saidaEm: String? = null,
    /** Estadia de mensalista. */
    public val mensalista: Boolean = false,
    /** Estadia baixada no ato da entrada. */
    public val baixaNaEntrada: Boolean = false,
) {
    /**
     * Exact, case-sensitive string match against `ENCERRADA`. An estadia left with the default
     * status, `ABERTA`, is therefore not `encerrada`.
     */
    public val encerrada: Boolean get() = status == ENCERRADA
}
