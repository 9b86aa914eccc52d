@file:JvmName("PendenciaDaHomeViewModelKt")

package com.normetra.operador.inicio

import com.normetra.operador.fila.LIMITE_DE_ESPERA_PADRAO

/** Chave das preferências com os pedidos passados na Home. */
const val CHAVE_DOS_PEDIDOS_PASSADOS = "pedidos_passados_na_home"

/** Separa os códigos dos pedidos gravados. */
private const val SEPARADOR = ","

private const val AGUARDANDO_UM_MANOBRISTA = "Aguardando um manobrista."

internal val DENTRO_DO_LIMITE =
    "Aceitar agora mantém a fila dentro do limite de ${LIMITE_DE_ESPERA_PADRAO.inWholeMinutes} min."
