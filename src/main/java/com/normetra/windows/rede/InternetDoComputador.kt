package com.normetra.windows.rede

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlin.time.Duration

/** Endereço de rede cuja disponibilidade é testada abrindo uma conexão TCP. */
data class InternetDoComputador(
    val host: String,
    val porta: Int,
    val tempo: Duration = TEMPO_DA_CONEXAO,
) {
    /** Tenta conectar em [host]:[porta] dentro de [tempo]; qualquer [IOException] conta como indisponível. */
    fun disponivel(): Boolean =
        try {
            // The socket is closed right after connecting, so this only checks reachability and
            // sends nothing.
            Socket().use {
                // A zero duration makes the connect timeout 0, which Socket treats as waiting with
                // no limit.
                it.connect(InetSocketAddress(host, porta), tempo.inWholeMilliseconds.toInt())
            }
            true
        } catch (_: IOException) {
            false
        }

    companion object {
        /** Monta a partir da URL da API; sem porta explícita na URL, usa a do HTTPS. */
        fun daApi(url: String): InternetDoComputador {
            val endereco = URI(url)
            val host = endereco.host
            val porta = if (endereco.port > 0) endereco.port else PORTA_DO_HTTPS
            return InternetDoComputador(host, porta)
        }
    }
}
