package com.normetra.operador.mensalista

import com.normetra.operador.patio.ESTADIA_NO_PATIO

private const val SUSPENSO = "suspenso"

private const val INADIMPLENTE = "inadimplente"
private const val DIAS_POR_SEMANA = 7

private const val MINUTOS_POR_HORA = 60

private const val SIM = 1L

private const val FORA_DO_HORARIO = "Fora do horário do plano."

/**
 * Eight placeholders, bound in order: unit, vehicle, four instants for the link and contract
 * windows, then unit twice. Returns at most one contract: ativo first, then inadimplente, then
 * suspenso, with lowest numero breaking ties. Null end dates count as open-ended. no_patio skips
 * duplicated and training stays.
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
