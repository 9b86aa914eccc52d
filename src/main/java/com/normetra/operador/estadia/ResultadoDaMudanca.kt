package com.normetra.operador.estadia

/** Por que uma mudança não aconteceu. */
enum class ResultadoDaMudanca { FEITA, ESTADIA_DESCONHECIDA, TRANSICAO_INVALIDA, PLACA_NO_PATIO }
