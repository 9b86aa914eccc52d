package com.normetra.operador.estadia

import com.normetra.dominio.TecladoDePlaca

/**
 * Estado da edição na tela de correção: a placa digitada, o motivo e o andamento da gravação.
 */
internal data class EdicaoDaCorrecao(
    val teclado: TecladoDePlaca = TecladoDePlaca(),
    val motivo: String = "",
    val confirmacao: CorrecaoConferida? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
