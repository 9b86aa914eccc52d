package com.normetra.operador.impressao.redelocal

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Procura o computador certo nesta ordem:
 *
 *   1. o endereço que deu certo da última vez — uma conferida rápida, sem varrer a rede;
 *   2. a varredura da rede, com um prazo próprio;
 *   3. o endereço guardado lá na nuvem.
 *
 * Cada endereço vale por si só: o que o banco diz é conferido como qualquer outro achado. O total
 * dos três passos tem um prazo próprio.
 */
internal class ProcuraEmOrdem(
    private val procurar: ProcuraDoWindows,
    private val doBanco: suspend (windowsId: String) -> String?,
    private val prazoTotal: Duration,
    private val prazoDaProcura: Duration,
) {

    /**
     * O endereço que passou na conferência, ou null se, depois de tudo, nenhum passou.
     * `conhecido` é o endereço guardado de antes (ou null);
     * `portaDoBanco` é a porta que acompanha o IP guardado na nuvem.
     */
    suspend fun achar(
        windowsId: String,
        conhecido: EnderecoNaRede?,
        portaDoBanco: Int,
        conferir: suspend (EnderecoNaRede) -> Boolean,
    ): EnderecoNaRede? = withTimeoutOrNull(prazoTotal) {
        // O mesmo endereço não é conferido duas vezes.
        val jaConferidos = mutableSetOf<EnderecoNaRede>()
        // Set.add returns false for an address already in the set, so a repeat is treated as a
        // failure and conferir is never called on it again.
        suspend fun confere(alvo: EnderecoNaRede): Boolean = jaConferidos.add(alvo) && conferir(alvo)

        // The address that worked last time is checked first, so when it still answers the scan is
        // skipped.
        if (conhecido != null && confere(conhecido)) return@withTimeoutOrNull conhecido
        // The scan stops at the first address that passes; later ones are not checked.
        procurar.procurar(windowsId, prazoDaProcura)
            ?.firstOrNull { confere(it) }
            ?.let { return@withTimeoutOrNull it }
        // With no IP from the cloud, or one that ipv4 rejects, there is nothing left to try, so
        // the result is null.
        val ipDoBanco = lerDoBanco(windowsId)?.let(EnderecoNaRede::ipv4) ?: return@withTimeoutOrNull null
        // The port comes from the caller, not from the cloud.
        val doBanco = EnderecoNaRede(ipDoBanco, portaDoBanco)
        if (confere(doBanco)) doBanco else null
    }

    /**
     * O endereço guardado lá na nuvem, ou null se ele não veio — a descoberta nunca
     * falha por causa disso.
     */
    private suspend fun lerDoBanco(windowsId: String): String? =
        try {
            doBanco(windowsId)
        } catch (sinalDeCancelamento: CancellationException) {
            // Rethrown so the overall timeout and the caller's cancellation still stop the search
            // instead of reading as a missing address.
            throw sinalDeCancelamento
        } catch (_: Exception) {
            // Any other failure counts as no address.
            null
        }
}
