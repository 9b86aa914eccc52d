package com.normetra.operador.estadia

/** Por que uma edição não aconteceu. */
enum class ResultadoDaEdicao { FEITA, ESTADIA_DESCONHECIDA, FORA_DO_PATIO, SEM_PLACA, LIMITE, NADA_MUDOU }
