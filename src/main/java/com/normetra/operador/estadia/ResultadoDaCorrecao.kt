package com.normetra.operador.estadia

/** Por que uma correção de placa não aconteceu. */
enum class ResultadoDaCorrecao { FEITA, ESTADIA_DESCONHECIDA, TRANSICAO_INVALIDA, MESMA_PLACA, PLACA_NO_PATIO }
