/*
 * Checks single-instance start-up on Linux. A lock file in the profile folder lets the first
 * launch open. A later launch in the same folder instead asks the first window, over a socket
 * channel, to come forward, or only warns when nothing is listening. It also checks how results of
 * Windows mutex creation map to lock answers.
 */
package com.normetra.windows.instancia

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InstanciaUnicaTest {

    @Test
    fun `o segundo lancamento na mesma pasta nao abre e chama a janela do primeiro`() {
        val pasta = Files.createTempDirectory("perfil")
        try {
            val canal = CanalDaJanela(pasta.resolve("janela.sock"))
            var abertos = 0
            var avisos = 0
            // Each launch builds a fresh lock and window over the same two files. The first lambda
            // counts warnings and the trailing one counts opened windows.
            fun lancar() = InstanciaUnica.abrir(
                InstanciaUnica.travaDoSistema("Linux", InstanciaDoWindows, TravaEmArquivo(pasta.resolve("instancia.lock"))),
                InstanciaUnica.janelaDoSistema("Linux", InstanciaDoWindows, canal),
                { avisos++ },
            ) { abertos++ }

            lancar()
            assertEquals(1, abertos)
            // A trava tem de durar a vida do processo, mesmo depois que o coletor passa.
            System.gc()
            Thread.sleep(100)
            val chamada = CountDownLatch(1)
            // Listening starts only after the first launch. The returned handle is closed later to
            // model the first window going away.
            val escuta = InstanciaUnica.ouvirPedidosDaJanela("Linux", canal) { chamada.countDown() }

            lancar()
            assertEquals(1, abertos)
            // The second launch must not open, must reach the listener within five seconds, and
            // must not warn.
            assertTrue(chamada.await(5, TimeUnit.SECONDS), "a janela do primeiro não foi chamada")
            assertEquals(0, avisos)

            // Sem a janela do primeiro escutando, o segundo só avisa.
            escuta.close()
            // O fechamento da escuta acaba na thread que aceitava: tenta até a conexão ser recusada.
            val limite = System.nanoTime() + 5_000_000_000
            // Launches again until a warning appears or five seconds pass. Afterwards there is
            // exactly one warning and still one open, so the launch that warned did not open.
            while (avisos == 0 && System.nanoTime() < limite) {
                lancar()
                Thread.sleep(20)
            }
            assertEquals(1, abertos)
            assertEquals(1, avisos)
        } finally {
            pasta.toFile().deleteRecursively()
        }
    }

    @Test
    fun `no Windows o mutex que ja existe ou e negado conta como outra instancia`() {
        // For the pairs shown: (true, 183) and (false, 5) mean another instance, and (true, 0)
        // means the lock was obtained. (false, 87), a code outside those, leaves the lock
        // unavailable.
        assertEquals(RespostaDaTrava.COM_OUTRA_INSTANCIA, InstanciaUnica.respostaDoMutex(true, 183))
        assertEquals(RespostaDaTrava.COM_OUTRA_INSTANCIA, InstanciaUnica.respostaDoMutex(false, 5))
        assertEquals(RespostaDaTrava.OBTIDA, InstanciaUnica.respostaDoMutex(true, 0))
        assertEquals(RespostaDaTrava.INDISPONIVEL, InstanciaUnica.respostaDoMutex(false, 87))
    }
}
