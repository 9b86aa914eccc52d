@file:JvmName("ComandoDoSistemaKt")

package com.normetra.windows.sistema

/** Roda o comando sem nada no stdin. */
fun ComandoDoSistema.rodar(comando: List<String>): SaidaDoComando = rodar(comando, ByteArray(0))
