package com.normetra.operador.entrada

import com.normetra.operador.patio.ComplementoDaEntrada
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.time.Instant

/**
 * A "memória da entrada" do aparelho: quantas vezes o operador registrou cada modelo de veículo e quando foi a
 * última. Fica na tabela `uso_do_catalogo`, indexada pelo id do modelo.
 *
 * Os dois valores movem o catálogo: mais `contagem` = mais chance de aparecer na lista curta; mais recente = desempate.
 *
 * [banco] é o `PowerSyncDatabase`.
 */
class UsoDoCatalogoLocal(private val banco: PowerSyncDatabase) : MemoriaDaEntrada {

    /** A memória inteira: modelo → (contagem, último uso). [observar] reemite a cada alteração. */
    fun observar(): Flow<Map<String, UsoDoModelo>> = banco.watch(
        SQL_USO,
    ) { it.getString("id") to UsoDoModelo(it.getLong("contagem").toInt(), it.getLong("ultimo_uso_ms")) }
        .map { it.toMap() }

    /**
     * Registra mais um uso do modelo deste complemento: procura o modelo ativo pelo nome e pela marca e, se achar,
     * cria a linha com contagem 1 ou soma 1 à contagem existente, gravando [em] como último uso. Sem marca e modelo,
     * ou sem modelo correspondente no catálogo, não há o que lembrar.
     */
    override suspend fun lembrar(placa: String, complemento: ComplementoDaEntrada, em: Instant) {
        // Missing brand or model returns before any transaction is opened, so nothing is read or
        // written.
        val marca = complemento.marca ?: return
        val modelo = complemento.modelo ?: return
        // The count is read and rewritten inside one write transaction, so the increment is based
        // on the value read in that same transaction.
        banco.writeTransaction { tx ->
            val idModelo = tx.getOptional(
                SQL_MODELO,
                parameters = listOf(modelo, marca),
            ) { it.getString("id") } ?: return@writeTransaction
            // Null means the model has no row yet. An existing count of 4 is saved as 5.
            val contagem = tx.getOptional(SQL_CONTAGEM, parameters = listOf(idModelo)) { it.getLong("contagem") }
            if (contagem == null) {
                tx.execute(SQL_INSERIR, parameters = listOf(idModelo, em.toEpochMilliseconds()))
            } else {
                tx.execute(SQL_ATUALIZAR, parameters = listOf(contagem + 1L, em.toEpochMilliseconds(), idModelo))
            }
        }
    }

    private companion object {
        const val SQL_USO = "SELECT id, contagem, ultimo_uso_ms FROM uso_do_catalogo"
        /**
         * The parameters bind model name first, then brand name, matching the order of
         * listOf(modelo, marca).
         */
        const val SQL_MODELO =
            "SELECT m.id FROM modelos_veiculo m JOIN marcas_veiculo ma ON ma.id = m.marca_veiculo_id " +
                "WHERE m.nome = ? AND ma.nome = ? AND m.ativo = 1 AND m.oculto = 0 AND m.substituido_por_id IS NULL"
        const val SQL_CONTAGEM = "SELECT contagem FROM uso_do_catalogo WHERE id = ?"
        const val SQL_INSERIR = "INSERT INTO uso_do_catalogo (id, contagem, ultimo_uso_ms) VALUES (?, 1, ?)"
        const val SQL_ATUALIZAR = "UPDATE uso_do_catalogo SET contagem = ?, ultimo_uso_ms = ? WHERE id = ?"
    }
}
