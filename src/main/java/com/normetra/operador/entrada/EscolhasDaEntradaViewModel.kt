package com.normetra.operador.entrada

private val SEM_VAGA = "Sem vaga"

private val SEM_VEICULO = "Marca e modelo"

private val SEM_COR = "Cor"

private val SEM_CATEGORIA = "Categoria"

/**
 * Spot origin labels, apart from OrigemDaSugestao, which covers only history and camera.
 */
private val ORIGEM_RESERVADA = "reservada"
private val ORIGEM_CONTRATO = "fixa do contrato"
private val ORIGEM_SUGERIDA = "sugerida"

private val ESCOLHA_A_CATEGORIA = "Escolha a categoria do veículo para cadastrar o modelo."

private val ERRO_AO_CADASTRAR = "Não foi possível cadastrar no aparelho. Tente de novo."
