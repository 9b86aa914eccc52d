package com.normetra.windows.impressao

import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * A [ConexaoDeRede] real: um [Socket] TCP. A conexão tem prazo de 3 segundos; se falhar, o socket é fechado
 * e o erro segue adiante.
 */
object SocketsTcp : ConexaoDeRede {

    override fun abrir(endereco: String, porta: Int): OutputStream {
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(endereco, porta), 3000)
            return socket.getOutputStream()
        } catch (erro: IOException) {
            // The caller never gets this socket when connecting fails, so it is closed here before
            // rethrowing.
            socket.close()
            throw erro
        }
    }
}
