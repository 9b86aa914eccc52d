package com.normetra.windows

import com.normetra.operador.caixa.EstadoDoMovimento
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Mapeia cada estado do movimento para o seu comprovante de movimento registrado.
 */
class ComprovanteDoMovimentoMapeado(
    private val fluxo: Flow<EstadoDoMovimento>,
) : Flow<String?> by fluxo.map({ it.movimentoRegistrado })
