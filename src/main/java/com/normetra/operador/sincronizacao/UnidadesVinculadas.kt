/*
 * Publishes, as a Flow, the units with status 'ativa' and no deleted_at that active
 * usuario_unidades rows make reachable, letting the sync database re-run one query and map each
 * row to a Unidade.
 */
package com.normetra.operador.sincronizacao

import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow

class UnidadesVinculadas(private val banco: PowerSyncDatabase) {
    /**
     * id, codigo, nome and fuso_horario are read as required strings, while the address columns
     * may be null and stay null.
     */
    fun observar(): Flow<List<Unidade>> =
        banco.watch(SQL) { cursor ->
            Unidade(
                id = cursor.getString("id"),
                codigo = cursor.getString("codigo"),
                nome = cursor.getString("nome"),
                fusoHorario = cursor.getString("fuso_horario"),
                logradouro = cursor.getStringOptional("logradouro"),
                numero = cursor.getStringOptional("numero"),
                complemento = cursor.getStringOptional("complemento"),
                bairro = cursor.getStringOptional("bairro"),
                cidade = cursor.getStringOptional("cidade"),
                uf = cursor.getStringOptional("uf"),
                cep = cursor.getStringOptional("cep"),
            )
        }

    private companion object {
        /**
         * A unit passes if an active link names it, or if any active link has a null unidade_id,
         * which admits every unit; the results are sorted by nome.
         */
        const val SQL = """
            SELECT id, codigo, nome, fuso_horario, logradouro, numero, complemento, bairro, cidade, uf, cep FROM unidades
            WHERE (id IN (SELECT unidade_id FROM usuario_unidades WHERE ativo = 1)
                   OR EXISTS (SELECT 1 FROM usuario_unidades WHERE ativo = 1 AND unidade_id IS NULL))
              AND status = 'ativa' AND deleted_at IS NULL
            ORDER BY nome
        """
    }
}
