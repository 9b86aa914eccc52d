package com.normetra.operador.mapa

/** As vagas de um setor do mapa. */
data class SetorDoMapa(val nome: String, val cor: String?, val vagas: List<VagaDoMapa>)
