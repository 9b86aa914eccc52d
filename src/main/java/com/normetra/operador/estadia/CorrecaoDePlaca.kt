/*
 * Holds SQL for reading an estadia and for correcting its plate, normalized plate and veiculo_id,
 * plus the stored true value.
 */
package com.normetra.operador.estadia

import com.normetra.dados.StatusDaEstadia

private const val SQL_DA_ESTADIA = "SELECT unidade_id, status, placa, treinamento FROM estadias WHERE id = ?"

/** Booleano verdadeiro como inteiro no banco. */
private const val VERDADEIRO = 1L

private const val SQL_DA_CORRECAO = "UPDATE estadias SET placa = ?, placa_normalizada = ?, veiculo_id = ? WHERE id = ?"
