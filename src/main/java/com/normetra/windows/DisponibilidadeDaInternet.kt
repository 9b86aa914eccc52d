package com.normetra.windows

import com.normetra.windows.rede.InternetDoComputador

/** Pergunta ao computador se a internet está disponível. */
internal class DisponibilidadeDaInternet(private val internet: InternetDoComputador) : () -> Boolean {
    /**
     * Asks again on every call; nothing is cached here.
     */
    override fun invoke(): Boolean = internet.disponivel()
}
