/*
 * Exposes live lists of choosable brands, active categories and choosable models by wrapping
 * PowerSync watch queries. Each flow maps every row of its query to a catalog object and emits the
 * whole list again when the watched tables change. Every query sorts by name without regard to
 * case. Brands and models use the shared ESCOLHIVEL filter, while categories are filtered only on
 * ativo.
 */
package com.normetra.dados

import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow

// Observa as marcas, categorias e modelos do catálogo local que podem ser escolhidos.
class CatalogoLocal(
    private val banco: PowerSyncDatabase,
) {
    fun observarMarcas(): Flow<List<MarcaDoCatalogo>> =
        banco.watch(SQL_MARCAS) { cursor ->
            MarcaDoCatalogo(
                id = cursor.getString("id"),
                nome = cursor.getString("nome"),
            )
        }

    fun observarCategorias(): Flow<List<CategoriaDoCatalogo>> =
        banco.watch(SQL_CATEGORIAS) { cursor ->
            CategoriaDoCatalogo(
                id = cursor.getString("id"),
                nome = cursor.getString("nome"),
            )
        }

    // Todos os modelos escolhíveis, sem filtro de marca.
    fun observarModelos(): Flow<List<ModeloDoCatalogo>> =
        banco.watch(SQL_MODELOS) { cursor ->
            ModeloDoCatalogo(
                id = cursor.getString("id"),
                marcaId = cursor.getString("marca_veiculo_id"),
                categoriaVeiculoId = cursor.getString("categoria_veiculo_id"),
                nome = cursor.getString("nome"),
            )
        }

    private companion object {
        // Ativo, não oculto e não substituído.
        const val ESCOLHIVEL = "ativo = 1 AND oculto = 0 AND substituido_por_id IS NULL"

        /**
         * In SQLite, NOCASE folds only ASCII letters, so accented names sort by their code points.
         */
        const val SQL_MARCAS = "SELECT id, nome FROM marcas_veiculo WHERE $ESCOLHIVEL" +
            " ORDER BY nome COLLATE NOCASE"

        /**
         * Categories have no oculto or replacement filter here, so any active category is listed.
         */
        const val SQL_CATEGORIAS =
            "SELECT id, nome FROM categorias_veiculo WHERE ativo = 1" +
                " ORDER BY nome COLLATE NOCASE"

        /**
         * Both foreign keys are returned so that callers can group or filter the models in memory.
         */
        const val SQL_MODELOS = "SELECT id, marca_veiculo_id, categoria_veiculo_id, nome" +
            " FROM modelos_veiculo WHERE $ESCOLHIVEL ORDER BY nome COLLATE NOCASE"
    }
}
