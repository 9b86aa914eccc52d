/*
 * Moves a stay to another parking spot in the local PowerSync database. `estadia` watches one stay
 * together with its current spot code. `trocar` re-reads the stay and the target spot inside a
 * single write transaction, so the checks and the write see the same data. It then returns the
 * ResultadoDaTroca of the first failing check. Only when every check passes does it record a
 * MUDANCA_VAGA event and then point the stay at the new spot.
 */
package com.normetra.operador.estadia

import com.normetra.dados.Timestamptz
import com.normetra.operador.mapa.CategoriasAceitas
import com.normetra.operador.mapa.SituacaoDaVaga
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant

class TrocaDeVagaLocal(private val banco: PowerSyncDatabase) : TrocasDeVaga {

    /**
     * The flow emits again whenever the watched tables change, and keeping only the first row
     * makes an unknown id come out as null.
     */
    fun estadia(estadiaId: String): Flow<EstadiaParaTrocar?> =
        banco.watch(
            """
    SELECT e.id, e.placa, e.status, e.vaga_id, va.codigo AS vaga, e.categoria_veiculo_id
    FROM estadias e LEFT JOIN vagas va ON va.id = e.vaga_id WHERE e.id = ?
""",
            parameters = listOf(estadiaId),
        ) {
            EstadiaParaTrocar(
                id = it.getString("id"),
                placa = it.getStringOptional("placa"),
                status = it.getString("status"),
                vagaId = it.getStringOptional("vaga_id"),
                vaga = it.getStringOptional("vaga"),
                categoriaVeiculoId = it.getStringOptional("categoria_veiculo_id"),
            )
        }
            .map { it.firstOrNull() }

    override suspend fun trocar(estadiaId: String, vagaId: String, agora: Instant): ResultadoDaTroca =
        banco.writeTransaction { tx ->
            val atual = tx.getOptional(
                "SELECT unidade_id, status, vaga_id, categoria_veiculo_id FROM estadias WHERE id = ?",
                listOf(estadiaId),
            ) {
                EstadiaDaTroca(
                    unidadeId = it.getString("unidade_id"),
                    status = it.getString("status"),
                    vagaId = it.getStringOptional("vaga_id"),
                    categoriaVeiculoId = it.getStringOptional("categoria_veiculo_id"),
                )
            }
            val vaga = atual?.let {
                // Arguments follow the placeholder order of SQL_DA_VAGA_NOVA: first the stay id,
                // so the stay does not count as occupying its own spot, then the STATUS_NO_PATIO
                // values, then the spot id and the stay's unit. A spot that is in another unit,
                // inactive or deleted gives null.
                tx.getOptional(
                    SQL_DA_VAGA_NOVA,
                    listOf(estadiaId) + STATUS_NO_PATIO + listOf(vagaId, it.unidadeId),
                ) { linha ->
                    VagaDaTroca(
                        status = linha.getStringOptional("status"),
                        categoriasAceitas = CategoriasAceitas.ler(linha.getStringOptional("categorias_aceitas")),
                        ocupada = linha.getLong("ocupada") == 1L,
                    )
                }
            }
            when {
                // The first matching branch wins. For example, a stay whose status is outside
                // STATUS_NO_PATIO gets TRANSICAO_INVALIDA even when the target spot is also
                // unavailable. Asking for the current spot gives MESMA_VAGA before that spot's
                // status or categories are weighed.
                atual == null -> ResultadoDaTroca.ESTADIA_DESCONHECIDA
                atual.status !in STATUS_NO_PATIO -> ResultadoDaTroca.TRANSICAO_INVALIDA
                atual.vagaId == vagaId -> ResultadoDaTroca.MESMA_VAGA
                vaga == null || !vaga.livrePara(atual.categoriaVeiculoId) ->
                    ResultadoDaTroca.VAGA_INDISPONIVEL
                else -> {
                    // The payload keeps the previous spot id, which is null when the stay had no
                    // spot, next to the new one.
                    val dados = buildJsonObject {
                        put("vaga_anterior_id", atual.vagaId)
                        put("vaga_id", vagaId)
                    }
                    // The event is written in the same transaction as the update below, so both go
                    // through together.
                    registrarEvento(
                        tx,
                        EventoDaEstadia(
                            estadiaId,
                            atual.unidadeId,
                            TipoDeEvento.MUDANCA_VAGA,
                            Timestamptz.escrever(agora),
                            dados = dados.toString(),
                        ),
                    )
                    tx.execute("UPDATE estadias SET vaga_id = ? WHERE id = ?", listOf(vagaId, estadiaId))
                    ResultadoDaTroca.FEITA
                }
            }
        }

    /**
     * Sem outra estadia no pátio ocupando a vaga, com status LIVRE e aceitando
     * a categoria do veículo desta estadia.
     */
    private fun VagaDaTroca.livrePara(categoriaVeiculoId: String?): Boolean =
        !ocupada &&
            SituacaoDaVaga.doStatus(status) == SituacaoDaVaga.LIVRE &&
            CategoriasAceitas.aceita(categoriasAceitas, categoriaVeiculoId)
}
