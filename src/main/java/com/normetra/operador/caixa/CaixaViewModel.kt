package com.normetra.operador.caixa

private const val ERRO_AO_GRAVAR = "Não foi possível gravar o caixa no aparelho. Tente de novo."
private const val TABELA_DOS_CAIXAS = "caixas"
private const val FUNDO_DO_CAIXA_NOVO = "Informe o fundo de troco do seu caixa para abri-lo."
/**
 * User-facing text stating the rule of one open caixa per operator.
 */
private const val UM_POR_OPERADOR = "Só pode haver um caixa aberto por operador: feche-o nesse aparelho para abrir um aqui."
