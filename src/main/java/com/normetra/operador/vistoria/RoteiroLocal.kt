package com.normetra.operador.vistoria

import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * O roteiro que o assistente conduz.
 *
 * **Lê o banco local, não a rede**: a tabela chega pelo PowerSync.
 *
 * Sem roteiro conhecido na unidade, **cai no padrão** ([RoteiroDaVistoria.PADRAO]).
 */
class RoteiroLocal(
    private val banco: PowerSyncDatabase,
) {
    /** Observa o roteiro da unidade: as posições do banco local ou, se não houver nenhuma, o padrão. */
    fun roteiro(unidadeId: String): Flow<RoteiroDaVistoria> =
        banco
            .watch(SQL_DO_ROTEIRO, parameters = listOf(unidadeId)) { posicao(it) }
            .map { posicoes ->
                if (posicoes.isEmpty()) RoteiroDaVistoria.PADRAO // sem roteiro aqui: é o padrão
                else RoteiroDaVistoria(posicoes)
            }

    /**
     * Any non-zero obrigatoria counts as required, not only 1, so a value such as 2 still marks
     * the position as required.
     */
    private fun posicao(linha: SqlCursor): PosicaoDoRoteiro =
        PosicaoDoRoteiro(
            posicao = PosicaoDaFoto(linha.getString("posicao")),
            // Descrição em branco conta como ausente.
            descricao = linha.getStringOptional("descricao")?.trim()?.takeIf { it.isNotEmpty() },
            obrigatoria = linha.getLong("obrigatoria") != 0L,
        )

    /**
     * Blank positions are filtered in the query, so a unit whose rows all have empty posicao
     * yields an empty list and falls back to the default route.
     */
    private companion object {
        // Ordena por `ordem`, com desempate por `posicao`. Posições em branco ficam de fora.
        const val SQL_DO_ROTEIRO =
            "SELECT posicao, descricao, obrigatoria " +
                "FROM vistoria_roteiros " +
                "WHERE unidade_id = ? AND posicao <> '' " +
                "ORDER BY ordem, posicao"
    }
}
