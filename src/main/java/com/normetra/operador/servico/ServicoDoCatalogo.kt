package com.normetra.operador.servico

import com.normetra.operador.dinheiro.Reais

/** Um item do catálogo de serviços da unidade — o jeito como ele aparece no lançamento. */
data class ServicoDoCatalogo(
    val id: String,
    val nome: String,
    val unidadeMedida: String,
    val preco: Long,
) {
    /** A frase da lista: "Carregamento EV 22kW · R$ 1,50 / kWh". */
    val texto: String get() = "$nome · ${Reais.formatar(preco)} / ${rotuloDaMedida(unidadeMedida)}"
}
