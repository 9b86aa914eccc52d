package com.normetra.operador.impressao.redelocal

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Vigia o endereço do aparelho na rede.
 *
 * Lê o endereço [atual] a cada [intervalo] e chama [mudou] quando ele é
 * diferente do último avisado.
 */
class VigiaDoEndereco(
    private val atual: () -> String?,
    private val mudou: suspend (String?) -> Unit,
    private val intervalo: Duration = INTERVALO_DA_VIGIA,
) {

    /**
     * Roda até ser cancelada.
     *
     * A primeira leitura avisa também: quem a chama começa pelo endereço *de
     * agora*.
     */
    suspend fun vigiar(): Nothing {
        var avisado: Avisado? = null

        // The loop only ends by an exception, such as cancellation raised in delay or in mudou,
        // which is why the return type is Nothing.
        while (true) {
            // Lê *antes* de esperar, e por isso o primeiro endereço já é um aviso.
            val agora = atual()
            // Só avisa quando ainda não houve aviso ou o endereço mudou; se o
            // aviso falhar, `avisado` fica como estava e tenta-se na próxima volta.
            if (avisado == null || avisado.endereco != agora) {
                avisado = avisar(agora) ?: avisado
            }
            // The wait follows every read, failed notices included, so a retry comes one interval
            // later.
            delay(intervalo)
        }
    }

    /**
     * Entrega o endereço a [mudou], e devolve a memória do que foi entregue.
     *
     * **Se [mudou] falhar, devolve `null`.**
     */
    private suspend fun avisar(endereco: String?): Avisado? {
        // The CancellationException clause must come before the Exception one. It is itself an
        // Exception, and on the JVM kotlinx.coroutines cancels with this same type.
        return try {
            mudou(endereco)
            Avisado(endereco)
        } catch (e: CancellationException) {
            // O cancelamento não é engolido: sobe para quem roda a vigia.
            throw e
        } catch (e: Exception) {
            // Uma falha no aviso não derruba a vigia.
            null
        }
    }

    /**
     * `endereco == null` junto com `Avisado` não-nulo diz algo diferente de `Avisado`
     * ausente: significa "o aparelho estava sem endereço e isso já foi avisado".
     */
    private class Avisado(val endereco: String?)
}
