package com.normetra.dados

import com.normetra.calculo.VersaoCandidata
import com.normetra.calculo.VersaoEscolhida
import com.normetra.calculo.versaoDaEstadia
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant

/**
 * As tabelas publicadas da unidade, lidas do banco local, pra resolver a versão de preço localmente.
 */
class TabelasDePrecoLocais(
    private val banco: PowerSyncDatabase,
) {
    /** As versões publicadas de tabelas ativas da unidade e das tabelas globais; linhas com vigência ilegível ficam de fora. */
    suspend fun candidatas(unidadeId: String): List<VersaoCandidata> =
        banco.getAll(SQL_CANDIDATAS, listOf(unidadeId)) { listOfNotNull(candidata(it)) }.flatten()

    /** Qual versão rege a estadia que começou em [entradaEm]. */
    suspend fun versaoDaEstadia(
        unidadeId: String,
        entradaEm: Instant,
    ): VersaoEscolhida? = versaoDaEstadia(entradaEm, candidatas(unidadeId))

    /**
     * A versão pra gravar na entrada, ou `null` quando não há versão escolhida ou a escolhida é
     * posterior à entrada.
     */
    suspend fun versaoParaGravarNaEntrada(
        unidadeId: String,
        entradaEm: Instant,
    ): String? {
        val escolhida = versaoDaEstadia(unidadeId, entradaEm) ?: return null
        // A chosen version that starts after the entry is never written.
        return if (escolhida.posteriorAEntrada) null else escolhida.versaoId
    }

    private fun candidata(cursor: SqlCursor): VersaoCandidata? {
        // If the start cannot be read, the whole row is dropped.
        val inicio = Timestamptz.ler(cursor.getString("vigencia_inicio")) ?: return null
        // The inner return leaves candidata, not just let. A present but unreadable end drops the
        // row, while a null end stays null.
        val fim = cursor.getStringOptional("vigencia_fim")?.let { texto ->
            Timestamptz.ler(texto) ?: return null
        }

        // da_unidade is the SQL IS NOT NULL result, which SQLite gives as integer 0 or 1.
        return VersaoCandidata(
            id = cursor.getString("id"),
            prioridade = cursor.getLong("prioridade").toInt(),
            daUnidade = cursor.getLong("da_unidade") == 1L,
            vigenciaInicio = inicio,
            vigenciaFim = fim,
        )
    }

    private companion object {
        /**
         * This returns both unit and global rows, unordered; versaoDaEstadia decides between them.
         */
        const val SQL_CANDIDATAS =
            """
            SELECT v.id, t.prioridade, t.unidade_id IS NOT NULL AS da_unidade, v.vigencia_inicio, v.vigencia_fim
            FROM tabelas_preco_versoes v JOIN tabelas_preco t ON t.id = v.tabela_preco_id
            WHERE v.status = 'publicada' AND t.ativa = 1 AND t.deleted_at IS NULL
              AND (t.unidade_id = ? OR t.unidade_id IS NULL)
        """
    }
}
