package com.normetra.operador.impressao.redelocal

import java.io.IOException
import java.io.UncheckedIOException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Endereços deste aparelho na rede local.
 */
object EnderecosDaRedeLocal {
  /**
   * Os endereços privados das interfaces ativas deste aparelho, sem as de loopback.
   */
  fun deste(
    interfaces: () -> List<NetworkInterface> = {
      NetworkInterface.getNetworkInterfaces().toList()
    },
  ): List<String> =
    privados(
      interfaces()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() },
    )

  /** Só IPv4 de rede local, sem repetição e em ordem. */
  fun privados(enderecos: List<InetAddress>): List<String> =
    enderecos
      .filterIsInstance<Inet4Address>()
      .filter { it.isSiteLocalAddress }
      .mapNotNull { it.hostAddress }
      .distinct()
      .sorted()

  /**
   * O endereço privado da rota padrão; sem ele, o primeiro dos privados deste aparelho.
   */
  fun principal(
    daRota: () -> InetAddress? = { daRotaPadrao() },
    privadosDeste: () -> List<String> = { deste() },
  ): String? =
    daRota()?.let { privados(listOf(it)).firstOrNull() }
      ?: privadosDeste().firstOrNull()

  /**
   * Conectar um socket UDP não envia nada: só faz o sistema escolher a rota e o
   * endereço local de saída.
   */
  fun daRotaPadrao(socket: () -> DatagramSocket = ::DatagramSocket): InetAddress? =
    try {
      // use closes the socket on every path, including when connect throws.
      socket().use {
        // Connecting only records the destination and sends nothing, so any port works; the
        // destination must be outside the local network so the system picks the default route.
        it.connect(FORA_DA_REDE_LOCAL, PORTA_QUALQUER)
        // Read while the socket is still open. This may be a public or unassigned address, which
        // principal then drops through privados.
        it.localAddress
      }
    } catch (_: IOException) {
      // Sem rota padrão.
      null
    } catch (_: UncheckedIOException) {
      // O connect do DatagramSocket pode falhar com UncheckedIOException.
      null
    }
}

/**
 * Endereço de documentação (192.0.2.1), fora da rede local, usado só para escolher a rota; a
 * propriedade `normetra.rede.rota` troca por outro endereço.
 */
internal val FORA_DA_REDE_LOCAL: InetAddress =
  System.getProperty("normetra.rede.rota")?.let { InetAddress.getByName(it) } ?:
  InetAddress.getByAddress(byteArrayOf(0xC0.toByte(), 0x00, 0x02, 0x01))

private const val PORTA_QUALQUER = 9
