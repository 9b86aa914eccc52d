package com.normetra.operador.fila

import com.normetra.dados.AtendenteNaVez
import com.normetra.dados.RegraDaVez
import kotlinx.coroutines.flow.Flow

/**
 * As leituras do rodizio numa unidade.
 */
class RodizioDaUnidade(
    val unidadeId: String,
    /** Quem esta no rodizio agora. */
    val atendentes: Flow<List<AtendenteNaVez>>,
    val regra: Flow<RegraDaVez>,
)
