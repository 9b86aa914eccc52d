package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.AssinaturaDoAparelho
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Os aparelhos da unidade deste operador, conhecidos pela sincronização.
 *
 * @param banco o banco da sincronização.
 * @param unidadeId a unidade do operador logado.
 */
class AparelhosDaUnidade(
    private val banco: PowerSyncDatabase,
    private val unidadeId: String,
) {
    /**
     * Os computadores ativos e não bloqueados da unidade que têm impressora, o padrão primeiro.
     */
    val computadoresComImpressora: Flow<List<ComputadorComImpressora>> =
        banco
            .watch(SQL_DOS_COMPUTADORES, parameters = listOf(unidadeId)) { cursor ->
                ComputadorComImpressora(
                    id = cursor.getString("id"),
                    nome = cursor.getString("nome"),
                    impressora = cursor.getString("impressora").trim(),
                    imprimeTicketsDosCelulares = cursor.getLong("padrao") == VERDADEIRO,
                )
            }

    /** Os nomes dos aparelhos da unidade, por id. */
    val nomes: Flow<Map<String, String>> =
        banco
            .watch(SQL_DOS_NOMES, parameters = listOf(unidadeId)) { it.getString("id") to it.getString("nome") }
            .map { linhas -> linhas.toMap() }

    /** A chave pública do celular, ou null.*/
    suspend fun chaveDoCelular(aparelhoId: String): ByteArray? = chave(SQL_DA_CHAVE_DO_CELULAR, aparelhoId)

    /** A chave pública do computador, ou null.*/
    suspend fun chaveDoComputador(computadorId: String): ByteArray? = chave(SQL_DA_CHAVE_DO_COMPUTADOR, computadorId)

    /**
     * Both key lookups share this. Their queries differ only in the device types they accept, so a
     * phone id never yields a computer key, and a computer id never yields a phone key. Devices
     * outside this unit, inactive or blocked, give no row.
     */
    private suspend fun chave(
        sql: String,
        id: String,
    ): ByteArray? =
        AssinaturaDoAparelho.chavePublica(
            banco.getOptional(sql, parameters = listOf(id, unidadeId)) { it.getString("chave_publica") },
        )
}
