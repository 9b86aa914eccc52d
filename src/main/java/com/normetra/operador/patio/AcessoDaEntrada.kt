package com.normetra.operador.patio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * O acesso do usuário ao pátio, visto pela tela da entrada.
 *
 * A tela observa a permissão, de modo que o estado da entrada acompanha a autorização atual.
 *
 * @param permissao se a unidade autoriza registrar neste aparelho, ao vivo.
 * @param somenteLeitura se a rede está em modo somente leitura; quando verdadeiro, prevalece
 *   sobre a permissão.
 */
class AcessoDaEntrada(
    private val permissao: Flow<Boolean>,
    private val somenteLeitura: Boolean,
) {
    /** O estado da entrada, atualizado enquanto a permissão muda. */
    val acompanhado: Flow<EntradaNoPatio> =
        if (somenteLeitura) flowOf(EntradaNoPatio.SOMENTE_LEITURA)
        else permissao.map { liberado ->
            if (liberado) EntradaNoPatio.LIBERADA else EntradaNoPatio.SEM_PERMISSAO
        }

    /** O estado agora; sem valor ou em caso de falha, a entrada fica sem permissão. */
    suspend fun agora(): EntradaNoPatio =
        runCatching { acompanhado.firstOrNull() }.getOrNull() ?: EntradaNoPatio.SEM_PERMISSAO
}
