package com.normetra.operador.estadia

/** Por que uma troca de vaga não aconteceu. */
enum class ResultadoDaTroca { FEITA, ESTADIA_DESCONHECIDA, TRANSICAO_INVALIDA, MESMA_VAGA, VAGA_INDISPONIVEL }
