package com.normetra.operador.impressao

import kotlinx.coroutines.delay

/**
 * A pausa entre as tentativas, com a unidade do relógio escondida atrás do nome que a explica.
 */
internal suspend fun esperaEntreTentativas() = delay(AtendimentoDosPedidos.ESPERA_ENTRE_TENTATIVAS)
