/*
 * Recognizes, from the local PowerSync database, a monthly contract holder arriving at a unit and
 * decides how the stay opens. reconhecer reads the clock once and converts it to local date and
 * time. It queries SQL_DO_CONTRATO for the best contract linked to the plate, maps the row through
 * contrato into a ContratoDaPlaca, and returns one of three outcomes: walk-in without a contract,
 * walk-in tied to the contract, or monthly stay. None of them refuses entry; problems travel as
 * warning texts for the operator.
 */
package com.normetra.operador.mensalista

import com.normetra.dados.TipoDaEstadia
import com.normetra.dominio.Veiculo
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.normetra.operador.texto.quantidade
import com.powersync.PowerSyncDatabase
import com.powersync.db.getLong
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import com.powersync.db.SqlCursor
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.toLocalDateTime
import com.normetra.operador.patio.ESTADIA_NO_PATIO

/**
 * A leitura local dos contratos: a entrada reconhece o mensalista na hora.
 *
 * @param agora o relógio usado para a data e o horário da entrada.
 * @param fusoHorario o fuso em que a data e o horário da entrada são lidos.
 */
class MensalistasLocais(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
    fusoHorario: String,
) {
    /**
     * TimeZone.of rejects an unknown zone id by throwing, so a bad fusoHorario fails when the
     * class is built, not at the first entrance.
     */
    private val fuso = TimeZone.of(fusoHorario)

    /**
     * A entrada do mensalista para a placa na unidade, ou `null` quando a placa não tem contrato.
     */
    suspend fun reconhecer(
        placa: String,
        unidadeId: String,
    ): EntradaDoMensalista? {
        // The clock is read once so the date used in the query and the weekday and minute checked
        // against the plan come from the same instant.
        val momento = agora().toLocalDateTime(fuso)
        // ISO date text, compared as text against the start and end columns of both the vehicle
        // link and the contract.
        val hoje = momento.date.toString()
        // The plate is normalized before deriving the id, so differently typed spellings can reach
        // the same veiculo_id in contrato_veiculos.
        val placaId = Veiculo.id(Veiculo.normalizarPlaca(placa)).toString()
        // Parâmetros na ordem dos `?` de SQL_DO_CONTRATO.
        val parametros =
            STATUS_NO_PATIO + unidadeId + STATUS_NO_PATIO +
                listOf(placaId, hoje, hoje, hoje, hoje, unidadeId, unidadeId)
        // The query has LIMIT 1 and orders by status, so the returned row is the one picked by
        // that ordering; getOptional gives null when no row matches.
        val contrato = banco.getOptional(SQL_DO_CONTRATO, parametros, ::contrato)
        // No row means the plate has no contract valid today for this unit, and the caller treats
        // it as an ordinary car.
        if (contrato == null) return null
        // Suspension is checked before capacity, so a suspended contract already at its limit
        // still returns contrato null rather than a linked walk-in.
        return if (contrato.status == "suspenso") {
            // Suspenso não bloqueia a entrada: vira avulso, com aviso, não com erro.
            EntradaDoMensalista(
                contrato = null,
                avisos = listOf("Contrato ${contrato.numero} suspenso: entrada como avulso."),
            )
        } else if (contrato.noPatio >= contrato.maximoSimultaneo) {
            // No limite de carros do plano: estadia avulsa, ainda ligada ao contrato.
            EntradaDoMensalista(
                contrato = ContratoNaEntrada(contrato.id, TipoDaEstadia.AVULSO),
                avisos =
                    listOf(
                        "Contrato ${contrato.numero} já tem ${quantidade(contrato.noPatio, "carro", "carros")} " +
                            "no pátio, o limite do plano: entrada como avulso.",
                    ),
            )
        } else {
            // isoDayNumber runs Monday=1 to Sunday=7, so % 7 turns Sunday into 0 and leaves Monday
            // to Saturday as 1 to 6; 14:30 becomes minute 14*60+30=870.
            EntradaDoMensalista(
                contrato = ContratoNaEntrada(contrato.id, TipoDaEstadia.MENSALISTA),
                // Dentro do plano, nunca bloqueia: o operador vê o problema e decide.
                avisos =
                    avisosDoMensalista(
                        contrato = contrato,
                        diaDaSemana = momento.dayOfWeek.isoDayNumber % 7,
                        minutoDoDia = momento.hour * MINUTOS_POR_HORA + momento.minute,
                    ),
                vagaFixaId = contrato.vagaFixaId,
            )
        }
    }

    /** Os tropeços que o operador confere, um texto por problema. */
    private fun avisosDoMensalista(
        contrato: ContratoDaPlaca,
        diaDaSemana: Int,
        minutoDoDia: Int,
    ): List<String> =
        listOfNotNull(
            "Contrato ${contrato.numero} inadimplente.".takeIf { contrato.status == "inadimplente" },
            "Fora do horário do plano.".takeIf { !contrato.horario.dentro(diaDaSemana, minutoDoDia) },
            "Vaga fixa ${contrato.vagaFixaCodigo} ocupada por outro carro.".takeIf { contrato.vagaFixaOcupada },
        )

    /**
     * vaga_fixa_ocupada comes from an EXISTS, so only the value 1 counts as occupied.
     */
    private fun contrato(linha: SqlCursor): ContratoDaPlaca =
        ContratoDaPlaca(
            id = linha.getString("id"),
            numero = linha.getString("numero"),
            status = linha.getString("status"),
            horario =
                HorarioDoPlano(
                    diasSemana = linha.getStringOptional("dias_semana"),
                    horaInicio = linha.getStringOptional("hora_inicio"),
                    horaFim = linha.getStringOptional("hora_fim"),
                    toleranciaMin = linha.getLong("tolerancia_fora_horario_min").toInt(),
                ),
            maximoSimultaneo = linha.getLong("max_veiculos_simultaneos").toInt(),
            noPatio = linha.getLong("no_patio").toInt(),
            vagaFixaId = linha.getStringOptional("vaga_fixa_id"),
            vagaFixaCodigo = linha.getStringOptional("vaga_fixa_codigo"),
            vagaFixaOcupada = linha.getLong("vaga_fixa_ocupada") == 1L,
        )
}

private const val SUSPENSO = "suspenso"

private const val INADIMPLENTE = "inadimplente"
private const val DIAS_POR_SEMANA = 7

private const val SIM = 1L

private const val FORA_DO_HORARIO = "Fora do horário do plano."

/**
 * Links the vehicle to contracts valid today, keeps only ativo, suspenso and inadimplente
 * contracts that are not deleted, and accepts the unit as principal or through the plan's unit
 * list. The ordering prefers ativo, then inadimplente, then suspenso, then the lowest numero.
 * no_patio counts the contract's stays on the lot, leaving out duplicates and training stays.
 */
internal val SQL_DO_CONTRATO =

"""
    SELECT c.id, c.numero, c.status, c.vaga_fixa_id, p.dias_semana, p.hora_inicio, p.hora_fim, p.tolerancia_fora_horario_min,
           p.max_veiculos_simultaneos, vg.codigo AS vaga_fixa_codigo,
           (SELECT count(*) FROM estadias e WHERE e.contrato_id = c.id AND e.$ESTADIA_NO_PATIO AND e.duplicada_de IS NULL AND e.treinamento = 0) AS no_patio,
           EXISTS (SELECT 1 FROM estadias e WHERE e.vaga_id = c.vaga_fixa_id AND e.unidade_id = ? AND e.$ESTADIA_NO_PATIO) AS vaga_fixa_ocupada
    FROM contrato_veiculos cv
    JOIN contratos c ON c.id = cv.contrato_id
    JOIN planos_contrato p ON p.id = c.plano_contrato_id
    LEFT JOIN vagas vg ON vg.id = c.vaga_fixa_id
    WHERE cv.veiculo_id = ? AND cv.ativo = 1 AND cv.inicio_em <= ? AND (cv.fim_em IS NULL OR cv.fim_em >= ?)
      AND c.status IN ('ativo', 'suspenso', 'inadimplente') AND c.deleted_at IS NULL
      AND c.inicio_em <= ? AND (c.fim_em IS NULL OR c.fim_em >= ?)
      AND (c.unidade_principal_id = ? OR c.plano_contrato_id IN (SELECT plano_contrato_id FROM planos_contrato_unidades WHERE unidade_id = ?))
    ORDER BY CASE c.status WHEN 'ativo' THEN 0 WHEN 'inadimplente' THEN 1 ELSE 2 END, c.numero
    LIMIT 1
"""
