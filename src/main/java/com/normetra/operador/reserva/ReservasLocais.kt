package com.normetra.operador.reserva

import com.normetra.dados.Timestamptz
import com.normetra.dominio.Veiculo
import com.normetra.operador.patio.HorarioDaUnidade
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant

/** Quanto antes do início alguém pode chegar com a reserva. */
const val ANTECEDENCIA_DA_RESERVA_MIN = 30

/** Tolerância de atraso, em minutos, quando a reserva não diz nada. */
private const val TOLERANCIA_PADRAO_MIN = 30

/**
 * Parameters go in order: unit, normalized plate, person. minByOrNull keeps the first of equal
 * distances, so this ordering decides ties: earlier start wins, then lower id.
 */
internal val SQL_DAS_RESERVAS =
    """
    SELECT r.id, r.inicio_em, r.fim_em, r.vaga_id, v.codigo AS vaga_codigo,
      coalesce(r.tolerancia_atraso_min, 30) AS tolerancia
    FROM reservas r
    LEFT JOIN vagas v ON v.id = r.vaga_id
    WHERE r.unidade_id = ? AND r.status IN ('pendente', 'confirmada') AND r.treinamento = 0
      AND (r.placa_normalizada = ? OR r.pessoa_id = ?)
    ORDER BY r.inicio_em, r.id
"""

/**
 * Confere a placa lida contra as reservas abertas no banco local. Procura pela
 * placa e, com a pessoa identificada, também pela pessoa. Devolve a reserva
 * cuja janela de chegada inclui o momento atual e cujo início está mais perto
 * dele. Em treinamento não reconhece nenhuma reserva.
 */
class ReservasLocais(
    private val banco: PowerSyncDatabase,
    /** Fuso da unidade, para devolver o horário no horário local da unidade. */
    fusoHorario: String,
    private val agora: () -> Instant,
    private val treinamento: () -> Boolean,
) {
    private val horario = HorarioDaUnidade(fusoHorario, agora)

    suspend fun reconhecer(
        placa: String,
        unidadeId: String,
        pessoaId: String? = null,
    ): ReservaNaEntrada? {
        // Returns before touching the database, so training never sees a reservation.
        if (treinamento()) return null
        // With pessoaId null, `r.pessoa_id = ?` is never true in SQL, so only the plate matches.
        val abertas =
            banco.getAll(
                SQL_DAS_RESERVAS,
                listOf(unidadeId, Veiculo.normalizarPlaca(placa), pessoaId),
                ::aberta,
            )
        // Read once, so every reservation is measured against the same instant.
        val momento = agora()
        return abertas
            .mapNotNull { reserva ->
                reserva.distanciaNaJanela(momento)?.let { it to reserva.reserva }
            }
            // Entre reservas abertas, vale a mais próxima do agora.
            .minByOrNull { it.first }
            ?.second
    }

    private fun aberta(linha: SqlCursor): ReservaAberta {
        // The raw string feeds both the displayed unit time and the window instant.
        val inicio = linha.getString("inicio_em")
        val reserva =
            ReservaNaEntrada(
                reservaId = linha.getString("id"),
                inicio = horario.daEntrada(inicio),
                fim = horario.daEntrada(linha.getString("fim_em")),
                vagaId = linha.getStringOptional("vaga_id"),
                vagaCodigo = linha.getStringOptional("vaga_codigo"),
            )
        // If the start cannot be read as an instant, this reservation is still loaded but never
        // recognized.
        return ReservaAberta(reserva, Timestamptz.ler(inicio), linha.getLong("tolerancia"))
    }
}
