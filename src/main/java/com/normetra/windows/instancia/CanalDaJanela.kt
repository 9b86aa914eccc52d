package com.normetra.windows.instancia

import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread

/**
 * Canal local (socket de domínio Unix) pelo qual um segundo lançamento pede que
 * a janela já aberta venha para a frente.
 */
class CanalDaJanela(private val socket: Path) : JanelaAberta {

    /** Conectar ao socket já é o pedido; sem quem escute, devolve `false`. */
    override fun trazerParaFrente(): Boolean {
        return try {
            // Connecting and closing at once is the whole request. No data is sent, because the
            // listener only counts connections.
            SocketChannel.open(UnixDomainSocketAddress.of(socket)).close()
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Fica à escuta do segundo lançamento e chama [aoPedir] a cada conexão.
     * Fechar o que é devolvido encerra a escuta.
     */
    fun ouvir(aoPedir: () -> Unit): AutoCloseable {
        return try {
            socket.parent.let(Files::createDirectories)
            // A socket file left behind by an instance that has exited would make bind fail, so it
            // is deleted before binding.
            Files.deleteIfExists(socket)
            val servidor = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
                .bind(UnixDomainSocketAddress.of(socket))
            thread(name = "normetra-canal-da-janela", isDaemon = true) {
                while (true) {
                    try {
                        servidor.accept().close()
                        // aoPedir runs on this daemon thread, once per connection, in arrival
                        // order.
                        aoPedir()
                    } catch (e: IOException) {
                        return@thread  // canal fechado ou com erro: encerra a escuta
                    }
                }
            }
            // Closing the returned server channel makes accept throw, which ends the loop above.
            servidor
        } catch (e: IOException) {
            AutoCloseable { }  // sem canal: devolve um fechável que não faz nada
        }
    }
}
