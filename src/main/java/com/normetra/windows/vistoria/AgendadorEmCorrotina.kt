package com.normetra.windows.vistoria

import com.normetra.operador.vistoria.AgendadorDeVistorias
import com.normetra.operador.vistoria.EnvioDeVistoriaGuardada
import com.normetra.operador.vistoria.ResultadoDoTrabalho
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * O [AgendadorDeVistorias] do Windows: roda o [EnvioDeVistoriaGuardada] em uma coroutine e o
 * refaz, com espera crescente, enquanto o resultado for [ResultadoDoTrabalho.TENTAR_DE_NOVO].
 *
 * @param escopo onde os envios rodam.
 * @param envio fornece o caso de uso a cada tentativa.
 * @param esperaInicial a primeira espera entre as tentativas de uma mesma chave.
 * @param esperaMaxima o teto da espera — depois de muitas tentativas ela para de crescer.
 */
class AgendadorEmCorrotina(
    private val escopo: CoroutineScope,
    private val envio: () -> EnvioDeVistoriaGuardada,
    private val esperaInicial: Duration = ESPERA_INICIAL,
    private val esperaMaxima: Duration = ESPERA_MAXIMA,
) : AgendadorDeVistorias {

    /** Os trabalhos por chave, para a mesma chave não rodar duas vezes ao mesmo tempo. */
    private val trabalhos = mutableMapOf<String, Job>()

    override fun agendar(chave: String) {
        synchronized(trabalhos) {
            val vivo = trabalhos[chave]
            // A finished or cancelled job is replaced. While one is active, a new call for the
            // same key is ignored, not queued.
            if (vivo == null || !vivo.isActive) {
                trabalhos[chave] = escopo.launch { enviarAteTerminar(chave) }
            }
        }
    }

    private suspend fun enviarAteTerminar(chave: String) {
        var espera = esperaInicial
        while (true) {
            // The use case is fetched anew on each attempt. Any result other than TENTAR_DE_NOVO
            // ends the loop.
            val resultado = envio().enviar(chave)
            if (resultado != ResultadoDoTrabalho.TENTAR_DE_NOVO) return
            delay(espera)
            // With the defaults, the waits run 30 s, 1 min, 2 min, 4 min, 8 min, then 10 min
            // thereafter.
            espera = minOf(espera * FATOR_DA_ESPERA, esperaMaxima)
        }
    }
}
