/*
 * Registers vehicle brands and models in the local PowerSync database and reports the outcome as a
 * ResultadoDoCadastro. Each call normalizes the name and looks for a non-replaced row with that
 * normalized name, scoped to the brand for models. It then inserts a new row, returns the existing
 * one, or answers ForaDasEscolhas. The lookup and the insert run in one writeTransaction, so the
 * check and the write see the same state. The map extension converts the item of a result and
 * passes ForaDasEscolhas through.
 */
package com.normetra.dados

import com.normetra.dominio.NomeDoCatalogo
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import kotlin.time.Instant
import kotlin.uuid.Uuid

// Cadastra marcas e modelos no banco local. Um nome que já existe (pelo nome normalizado)
// é reaproveitado se ainda puder ser escolhido; caso contrário, o resultado é ForaDasEscolhas.
class CadastroDoCatalogoLocal(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
) : CadastroNoCatalogo {
    /**
     * The value of the writeTransaction block is the result, so callers get it only after the
     * transaction has finished.
     */
    override suspend fun cadastrarMarca(nome: String): ResultadoDoCadastro<MarcaDoCatalogo> =
        banco.writeTransaction { tx ->
            val normalizado = NomeDoCatalogo.normalizar(nome)
            val existente = tx
                .getOptional(SQL_MARCA_PELO_NOME, listOf(normalizado)) { it.existente() }
            // No non-replaced row matches, so a new row is inserted with the raw nome for display
            // and the normalized form for lookups.
            if (existente == null) {
                val id = Uuid.generateV7().toString()
                // One clock reading fills both created_at and updated_at, so the two are equal on
                // insert.
                val em = Timestamptz.escrever(agora())
                tx.execute(SQL_INSERIR_MARCA, listOf(id, nome, normalizado, em, em))
                ResultadoDoCadastro.Cadastrado(MarcaDoCatalogo(id, nome))
            } else if (existente.escolhivel) {
                // The stored name is returned rather than the argument, so an input that
                // normalizes the same but is written differently yields the existing spelling.
                ResultadoDoCadastro.Cadastrado(MarcaDoCatalogo(existente.id, existente.nome))
            } else {
                // A match that is inactive or hidden blocks the name instead of creating a second
                // row with it.
                ResultadoDoCadastro.ForaDasEscolhas
            }
        }

    override suspend fun cadastrarModelo(
        marca: MarcaDoCatalogo,
        categoriaId: String,
        nome: String,
    ): ResultadoDoCadastro<ModeloDoCatalogo> = banco.writeTransaction { tx ->
        val normalizado = NomeDoCatalogo.normalizar(nome)
        // Models are matched within the given brand, so the same normalized model name can exist
        // under different brands.
        val existente = tx.getOptional(
            SQL_MODELO_PELO_NOME,
            listOf(marca.id, normalizado),
        ) { it.existente(it.getString("categoria_veiculo_id")) }
        if (existente == null) {
            val id = Uuid.generateV7().toString()
            val em = Timestamptz.escrever(agora())
            tx.execute(
                SQL_INSERIR_MODELO,
                listOf(id, marca.id, categoriaId, nome, normalizado, em, em),
            )
            ResultadoDoCadastro.Cadastrado(ModeloDoCatalogo(id, marca.id, categoriaId, nome))
        } else if (existente.escolhivel) {
            ResultadoDoCadastro.Cadastrado(
                ModeloDoCatalogo(
                    id = existente.id,
                    marcaId = marca.id,
                    categoriaVeiculoId = existente.categoriaId,
                    nome = existente.nome,
                ),
            )
        } else {
            ResultadoDoCadastro.ForaDasEscolhas
        }
    }

    /**
     * Snapshot of a matched row. categoriaId is only filled for model lookups.
     */
    private class Existente(val id: String, val nome: String, val escolhivel: Boolean, val categoriaId: String)

    /**
     * Brand lookups keep the default categoriaId. escolhivel requires ativo = 1 and oculto = 0,
     * the same test CatalogoLocal applies in SQL.
     */
    private fun SqlCursor.existente(categoriaId: String = ""): Existente =
        Existente(
            id = getString("id"),
            nome = getString("nome"),
            escolhivel = getLong("ativo") == 1L && getLong("oculto") == 0L,
            categoriaId = categoriaId,
        )

    private companion object {
        /**
         * Replaced rows are skipped in both lookups, so a name held only by a replaced row is
         * treated as free and gets a new row.
         */
        const val NAO_SUBSTITUIDO = "substituido_por_id IS NULL"

        const val SQL_MARCA_PELO_NOME =
            "SELECT id, nome, ativo, oculto FROM marcas_veiculo WHERE nome_normalizado = ? AND $NAO_SUBSTITUIDO"

        const val SQL_MODELO_PELO_NOME = "SELECT id, nome, ativo, oculto, categoria_veiculo_id" +
            " FROM modelos_veiculo WHERE marca_veiculo_id = ?" +
            " AND nome_normalizado = ? AND $NAO_SUBSTITUIDO"

        /**
         * New rows are stored with origem 'rede', ativo 1 and oculto 0, so they are choosable
         * right away and appear in CatalogoLocal.
         */
        const val SQL_INSERIR_MARCA = "INSERT INTO marcas_veiculo" +
            " (id, origem, nome, nome_normalizado, ativo, oculto, created_at, updated_at)" +
            " VALUES (?, 'rede', ?, ?, 1, 0, ?, ?)"

        const val SQL_INSERIR_MODELO = "INSERT INTO modelos_veiculo" +
            " (id, origem, marca_veiculo_id, categoria_veiculo_id, nome, nome_normalizado," +
            " ativo, oculto, created_at, updated_at)" +
            " VALUES (?, 'rede', ?, ?, ?, ?, 1, 0, ?, ?)"
    }
}

/**
 * Builds a new Cadastrado holding transformar(item), and returns ForaDasEscolhas as is without
 * calling transformar.
 */
fun <T, R> ResultadoDoCadastro<T>.map(transformar: (T) -> R): ResultadoDoCadastro<R> = when (this) {
    ResultadoDoCadastro.ForaDasEscolhas -> ResultadoDoCadastro.ForaDasEscolhas
    is ResultadoDoCadastro.Cadastrado -> ResultadoDoCadastro.Cadastrado(transformar(item))
}
