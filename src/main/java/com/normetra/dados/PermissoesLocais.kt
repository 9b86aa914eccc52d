package com.normetra.dados

import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * EXISTS yields 1 or 0; only 1 means allowed.
 */
private const val SIM = 1L

/**
 * Descobre, no banco local, se um atendente pode fazer certa operação.
 *
 * É preciso ter o papel com a permissão, estar ativo naquela unidade (ou em todas)
 * e o usuário estar com status ativo.
 */
class PermissoesLocais(private val banco: PowerSyncDatabase) {

    /** Observa, para reagir a mudanças de papel ou permissão no meio do expediente. */
    fun observar(usuarioId: String, unidadeId: String, permissao: Permissao): Flow<Boolean> =
        banco.watch(
            sql = SQL,
            parameters = listOf(usuarioId, unidadeId, permissao.codigo),
        ) { it.getLong("tem") == SIM }.map { it.single() }

    private companion object {
        /**
         * Placeholders take usuarioId, unidadeId, codigo in that order. A null unidade_id grants
         * the role in every unit. EXISTS always returns one row, so single() never throws.
         */
        const val SQL = """
            SELECT EXISTS (
                SELECT 1 FROM usuario_unidades uu
                JOIN usuarios u ON u.id = uu.usuario_id
                JOIN papel_permissoes pp ON pp.papel_id = uu.papel_id
                JOIN permissoes pe ON pe.id = pp.permissao_id
                WHERE uu.usuario_id = ? AND uu.ativo = 1 AND u.status = 'ativo'
                  AND (uu.unidade_id IS NULL OR uu.unidade_id = ?) AND pe.codigo = ?
            ) AS tem
        """
    }
}
