package com.normetra.sync

import com.powersync.db.crud.CrudEntry

/**
 * Uma operação que não entrou e o que o servidor disse sobre ela.
 *
 * codigo é a string crua vinda do servidor.
 */
data class OperacaoRejeitada(
    val operacao: CrudEntry,
    val codigo: String?,
    val idDaOperacao: String = operacao.clientId.toString(),
) {
    /** null quando o código não corresponde a nenhum motivo conhecido. */
    val motivo: MotivoDaRejeicao?
        get() = MotivoDaRejeicao.entries.firstOrNull { it.codigo == codigo }

    /** A mesma operação que entraria no pedido, em JSON. */
    fun json(): String = LotesDeUpload.operacao(idDaOperacao, operacao).toString()
}
