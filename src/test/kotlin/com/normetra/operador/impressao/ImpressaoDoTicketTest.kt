/*
 * Tests network ticket printing on the desktop. The first test picks a network printer by IP and
 * port and keeps it as the preferred printer. The second reprints a stay's ticket to a local TCP
 * listener, then decodes the ESC/POS bytes and checks the reprint event queued for upload. The
 * printer stack is built as for Linux, with real TCP sockets, so the network path runs over the
 * loopback interface. ImpressoraNaRede accepts one connection and keeps the bytes it received.
 */
package com.normetra.operador.impressao

import com.normetra.auth.RedeParaLogin
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.mapa.PreferenciasEmMemoria
import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.estadiaNoPatio
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.operador.estadia.TipoDeEvento
import com.normetra.windows.impressao.FilasDeImpressao
import com.normetra.windows.impressao.FilasDoWindows
import com.normetra.windows.impressao.ImpressoraDoComputador
import com.normetra.windows.impressao.ImpressoraSerial
import com.normetra.windows.impressao.PortasDoWindows
import com.normetra.windows.impressao.PortasSeriais
import com.normetra.windows.impressao.SocketsTcp
import com.normetra.windows.sistema.ProcessoDoSistema
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

private const val ESTADIA = "0195a000-0000-7000-8000-000000000001"

class ImpressaoDoTicketTest {
    /**
     * Fixed clock shared by the unit's time and the reprint view model.
     */
    private val agora = { Instant.parse("2025-03-01T12:00:00Z") }
    /**
     * Both ImpressoraPreferida instances read the same in-memory store, so the first test can
     * check that the choice is kept across instances.
     */
    private val preferencias = PreferenciasEmMemoria()
    private val preferida = ImpressoraPreferida(preferencias)

    // A impressora do computador, como a MontagemDoOperador a monta (no Linux).
    private val impressora = ImpressoraDoComputador(
        serial = ImpressoraSerial(PortasSeriais.doSistema("Linux", PortasDoWindows), Dispatchers.IO),
        filas = FilasDeImpressao.doSistema("Linux", FilasDoWindows, ProcessoDoSistema(30.seconds)),
        rede = SocketsTcp,
        contexto = Dispatchers.IO,
    )

    /** Uma impressora de rede na volta local, que guarda os bytes de uma conexão. */
    private class ImpressoraNaRede : AutoCloseable {
        // Port 0 lets the system pick a free port, read later through localPort. The server
        // accepts one queued connection and listens only on loopback.
        val socket = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // Written by the listener thread and read only after that thread is joined.
        var bytes = ByteArray(0)
        // Starts at construction, accepts a single connection and reads until the client closes
        // it. runCatching absorbs the failure when the socket is closed before anyone connects.
        private val escuta = thread { runCatching { socket.accept().use { bytes = it.getInputStream().readBytes() } } }
        // Waits at most 5 seconds; if nothing connected in that time, the array is empty.
        fun recebidos(): ByteArray { escuta.join(5000); return bytes }
        // Closing the server socket also ends a pending accept.
        override fun close() = socket.close()
    }

    @Test
    fun `escolhe a impressora de rede por IP e porta e a guarda`() = runTest {
        val publicadas = mutableListOf<ImpressoraConhecida?>()
        // Records every printer the view model publishes, so the test can count them.
        val vm = EscolhaDaImpressoraViewModel(backgroundScope, impressora, preferida) { publicadas += it }
        // An invalid address must set erroDaRede and must not choose or publish anything.
        vm.informarIpDaRede("192.168.0.300")
        vm.informarPortaDaRede("9100")
        vm.usarImpressoraDeRede(LarguraDoPapel.MM_80)
        assertTrue(vm.estado.value.erroDaRede != null)

        // The port typed earlier is kept, so only the IP changes.
        vm.informarIpDaRede("127.0.0.1")
        vm.usarImpressoraDeRede(LarguraDoPapel.MM_80)
        // The id is built as "rede:<ip>:<porta>", and the name repeats the address.
        val escolhida = ImpressoraConhecida("rede:127.0.0.1:9100", "Impressora de rede 127.0.0.1:9100", LarguraDoPapel.MM_80)
        assertEquals(escolhida, vm.estado.value.escolhida)
        assertEquals(escolhida, ImpressoraPreferida(preferencias).ler())
        // Waits for the search to end, then one publication shows that the invalid attempt
        // published nothing.
        vm.estado.first { !it.buscando }
        assertEquals(listOf<ImpressoraConhecida?>(escolhida), publicadas)
    }

    @Test
    fun `reimprime o ticket na impressora e registra o evento`() = runTest {
        comBanco { banco, escopo ->
            banco.estadiaNoPatio(ESTADIA, "ABC1D23")
            ImpressoraNaRede().use { rede ->
                preferida.escolher(ImpressoraConhecida("rede:127.0.0.1:${rede.socket.localPort}", "Rede", LarguraDoPapel.MM_80))
                val horario = HorarioDaUnidade("America/Sao_Paulo", agora)
                val unidade = Unidade("U1", "01", "Centro", "America/Sao_Paulo")
                // The ticket emission for unit U1, with a fixed source of 32 bytes.
                val emissao = EmissaoDoTicket(
                    RedeParaLogin("rede", "Rede Teste", "t1"), AparelhoPronto(unidade, Uuid.random(), "PC1"),
                    horario, { ByteArray(32) { it.toByte() } },
                )
                val impressao = ImpressaoDoTicket(emissao, impressora, preferida)
                // Permission to reprint is always true. Printing goes through impressao, and the
                // preview is built by emissao.
                val vm = ReimpressaoDoTicketViewModel(
                    escopo, escopo, ESTADIA, "USR1",
                    PermissoesDaReimpressao(flowOf(true), false), ReimpressaoLocal(banco),
                    impressao::reimprimir, emissao::montar, agora = agora,
                )
                // Reprinting only starts after the stay has loaded.
                vm.estado.first { !it.carregando }
                vm.reimprimir()

                assertEquals(ResultadoDaImpressao.Impresso, vm.estado.first { it.resultado != null }.resultado)
                // Decodes the bytes the listener received and keeps only the text lines; the
                // failure message lists them.
                val linhas = LeitorDoEscPos(rede.recebidos()).ler().filterIsInstance<ItemDaPrevia.Linha>().map { it.texto }
                assertTrue(linhas.any { "ABC1D23" in it } && linhas.any { "000123" in it }, linhas.joinToString("\n"))
                // estadia_eventos só guarda para o envio: o evento está na fila de upload.
                val evento = banco.getCrudBatch(100)!!.crud.single { it.table == "estadia_eventos" }.opData!!
                    .let { listOf(it["tipo"], it["autorizado_por"], it["unidade_id"]) }
                // The event carries its type, the user who asked for the reprint and the unit of
                // the device.
                assertEquals(listOf(TipoDeEvento.REIMPRESSAO_TICKET.valor, "USR1", "U1"), evento)
            }
        }
    }
}
