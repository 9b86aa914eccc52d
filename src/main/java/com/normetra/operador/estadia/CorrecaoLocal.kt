package com.normetra.operador.estadia

import com.normetra.dados.Timestamptz
import com.normetra.dominio.Veiculo
import com.normetra.operador.patio.mesmaPlacaNoPatio
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant

class CorrecaoLocal(private val banco: PowerSyncDatabase) : CorrecoesDePlaca {

    override suspend fun corrigir(
        estadiaId: String,
        placa: String,
        motivo: String,
        agora: Instant,
    ): ResultadoDaCorrecao {
        // Normalized once and used for the comparison, the conflict lookup and placa_normalizada.
        val normalizada = Veiculo.normalizarPlaca(placa)
        // Every check, the event and the plate update share one write transaction, so an early result leaves nothing
        // written.
        val resultado = banco.writeTransaction { tx ->
            val estadia = tx.getOptional(
                "SELECT unidade_id, status, placa, treinamento FROM estadias WHERE id = ?",
                listOf(estadiaId),
            ) {
                EstadiaDaCorrecao(
                    unidadeId = it.getString("unidade_id"),
                    status = it.getString("status"),
                    placa = it.getStringOptional("placa"),
                    treinamento = it.getLongOptional("treinamento") == 1L,
                )
            } ?: return@writeTransaction ResultadoDaCorrecao.ESTADIA_DESCONHECIDA

            // Only stays whose status is in NO_PATIO can have the plate corrected.
            if (estadia.status !in NO_PATIO) {
                return@writeTransaction ResultadoDaCorrecao.TRANSICAO_INVALIDA
            }
            // Normalizada dos dois lados: a estadia guarda a placa como foi digitada
            // (digitar "abc-1234" e depois corrigir para "ABC1234" não é mudança nenhuma).
            if (estadia.placa?.let(Veiculo::normalizarPlaca) == normalizada) {
                return@writeTransaction ResultadoDaCorrecao.MESMA_PLACA
            }

            // This runs after the MESMA_PLACA check, so this stay cannot match itself. The lookup
            // is limited to its unit and training flag.
            val outras = mesmaPlacaNoPatio(tx, normalizada, estadia.unidadeId, estadia.treinamento)
            if (outras.isNotEmpty()) return@writeTransaction ResultadoDaCorrecao.PLACA_NO_PATIO

            // A placa ANTERIOR registrada é a que ESTAVA na estadia, não a normalizada
            // da tentativa.
            val dados = buildJsonObject {
                put("placa_anterior", estadia.placa)
                // The new plate is stored as typed, not normalized.
                put("placa", placa)
            }
            registrarEvento(
                tx,
                EventoDaEstadia(
                    estadiaId = estadiaId,
                    unidadeId = estadia.unidadeId,
                    tipo = TipoDeEvento.CORRECAO_PLACA,
                    ocorridoEm = Timestamptz.escrever(agora),
                    motivo = motivo,
                    dados = dados.toString(),
                ),
            )
            // A placa muda, o veículo passa a ser outro: reescreve também veiculo_id.
            tx.execute(
                "UPDATE estadias SET placa = ?, placa_normalizada = ?, veiculo_id = ? " +
                    "WHERE id = ?",
                listOf(placa, normalizada, Veiculo.id(placa).toString(), estadiaId),
            )
            ResultadoDaCorrecao.FEITA
        }

        return resultado
    }
}
