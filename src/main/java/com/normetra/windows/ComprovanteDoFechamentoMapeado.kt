package com.normetra.windows

import com.normetra.operador.caixa.EstadoDoCaixa
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Mapeia cada estado do caixa para o seu comprovante de caixa fechado.
 */
class ComprovanteDoFechamentoMapeado(
    private val fluxo: Flow<EstadoDoCaixa>,
) : Flow<String?> by fluxo.map({ it.caixaFechado })
