/*
 * Remembers, per network, the vehicle details last recorded for a plate in the local
 * veiculos_vistos table. Each row id is the value from rede, a colon, then Veiculo.id of the
 * normalized plate, so one plate on two networks gives two rows. lembrar and guardar write or
 * overwrite that row, and porPlaca reads it back. Without a network, reads return null and writes
 * are skipped.
 */
package com.normetra.operador.entrada

import com.normetra.dominio.Veiculo
import com.normetra.operador.patio.ComplementoDaEntrada
import com.powersync.PowerSyncDatabase
import com.powersync.db.getStringOptional
import kotlin.time.Instant

class VeiculosVistosLocal(private val banco: PowerSyncDatabase, private val rede: () -> String?) : MemoriaDaEntrada {
    /**
     * Returns null both when rede yields null and when no row has that id; each column in the
     * result may itself be null.
     */
    suspend fun porPlaca(placa: String): VeiculoConhecido? = idNaRede(placa)?.let { id ->
        banco.getOptional(
            "SELECT marca, modelo, cor, categoria_veiculo_id FROM veiculos_vistos WHERE id = ?",
            listOf(id),
        ) { row ->
            VeiculoConhecido(row.getStringOptional("marca"), row.getStringOptional("modelo"), row.getStringOptional("cor"), row.getStringOptional("categoria_veiculo_id"))
        }
    }

    /** Id da linha: a rede mais o id da placa normalizada; `null` sem rede. */
    private fun idNaRede(placa: String): String? = rede()?.let { daRede -> "$daRede:${Veiculo.id(Veiculo.normalizarPlaca(placa))}" }

    override suspend fun lembrar(placa: String, complemento: ComplementoDaEntrada, em: Instant) =
        guardar(
            placa,
            VeiculoConhecido(complemento.marca, complemento.modelo, complemento.cor, complemento.categoriaVeiculoId),
            em,
        )

    /** Não lembra um veículo vazio, nem quando não há rede. */
    suspend fun guardar(placa: String, veiculo: VeiculoConhecido, em: Instant) {
        if (veiculo.vazio) return
        // rede is read only once here, so the id prefix and the rede column written below always
        // get the same value.
        val daRede = rede() ?: return
        val normalizada = Veiculo.normalizarPlaca(placa)
        val id = "$daRede:${Veiculo.id(normalizada)}"
        // The order matches the UPDATE placeholders, so the id is appended last for its WHERE; the
        // INSERT puts the id first and the network last.
        val valores = listOf<Any?>(normalizada, veiculo.marca, veiculo.modelo, veiculo.cor, veiculo.categoriaVeiculoId, em.toEpochMilliseconds())
        // The existence check and the write run in one transaction, so no other write to this
        // database lands between them.
        banco.writeTransaction { tx ->
            // Atualiza a linha se ela já existe; senão insere uma nova.
            val existe = tx.getOptional("SELECT id FROM veiculos_vistos WHERE id = ?", listOf(id)) { true } == true
            if (existe) {
                // rede is not rewritten, because it is already part of the id, so a matching row
                // has the same network.
                tx.execute("UPDATE veiculos_vistos SET placa = ?, marca = ?, modelo = ?, cor = ?, categoria_veiculo_id = ?, visto_em_ms = ? WHERE id = ?", valores + id)
            } else {
                tx.execute("INSERT INTO veiculos_vistos (id, placa, marca, modelo, cor, categoria_veiculo_id, visto_em_ms, rede) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", listOf(id) + valores + daRede)
            }
        }
    }

    private companion object {
        /**
         * The same six columns, in the order valores binds them.
         */
        const val COLUNAS = "placa, marca, modelo, cor, categoria_veiculo_id, visto_em_ms"
        const val SQL_VISTO = "SELECT marca, modelo, cor, categoria_veiculo_id FROM veiculos_vistos WHERE id = ?"
        const val SQL_EXISTE = "SELECT id FROM veiculos_vistos WHERE id = ?"
        const val SQL_INSERIR = "INSERT INTO veiculos_vistos (id, placa, marca, modelo, cor, categoria_veiculo_id, visto_em_ms, rede) VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
        const val SQL_ATUALIZAR = "UPDATE veiculos_vistos SET placa = ?, marca = ?, modelo = ?, cor = ?, categoria_veiculo_id = ?, visto_em_ms = ? WHERE id = ?"
    }
}
