/*
 * Holds the SQL used to move a stay to another parking spot: reading the stay with its spot code,
 * re-reading it inside the move, checking the target spot within the stay's unit, and writing the
 * new spot id. SQL_DA_VAGA_NOVA is the one the local move uses.
 */
package com.normetra.operador.estadia

import com.normetra.operador.patio.ESTADIA_NO_PATIO

private const val SQL_DA_ESTADIA = """
    SELECT e.id, e.placa, e.status, e.vaga_id, va.codigo AS vaga, e.categoria_veiculo_id
    FROM estadias e LEFT JOIN vagas va ON va.id = e.vaga_id WHERE e.id = ?
"""

private const val SQL_DA_ESTADIA_NA_TROCA =
    "SELECT unidade_id, status, vaga_id, categoria_veiculo_id FROM estadias WHERE id = ?"

/** `ocupada` indica se outra estadia que está no pátio já usa a vaga. */
internal val SQL_DA_VAGA_NOVA =
    """
    SELECT v.status, v.categorias_aceitas,
           EXISTS (SELECT 1 FROM estadias e WHERE e.vaga_id = v.id AND e.id <> ? AND e.$ESTADIA_NO_PATIO) AS ocupada
    FROM vagas v WHERE v.id = ? AND v.unidade_id = ? AND v.ativa = 1 AND v.deleted_at IS NULL
"""

private const val SQL_DA_TROCA = "UPDATE estadias SET vaga_id = ? WHERE id = ?"

private const val VERDADEIRO = 1L
