package com.normetra.operador.entrada

import com.normetra.operador.api.ChamadasExtras
import com.normetra.sync.SemUsuarioLogado
import java.io.IOException
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

private const val HTTP_OK = 200

/**
 * Devolve o veículo conhecido sob a placa: primeiro o guardado no aparelho,
 * se houver; depois o do servidor, se houver, que então é guardado localmente.
 */
class ReconhecimentoDoVeiculo(
    private val api: ChamadasExtras,
    private val unidadeId: String,
    private val vistos: VeiculosVistosLocal,
    private val agora: () -> Instant,
) {
    /**
     * Can emit twice, first the stored vehicle and then the server's, so collectors must let the
     * second value replace the first.
     */
    fun porPlaca(placa: String): Flow<VeiculoConhecido> = flow {
        vistos.porPlaca(placa)?.let { emit(it) }
        // With no server answer, the stored record stays as it was and the flow ends after the
        // local value.
        val doServidor = doServidor(placa) ?: return@flow
        emit(doServidor)
        // Runs only once the collector has taken the server value, so a collector that stops early
        // skips this save.
        vistos.guardar(placa, doServidor, agora())
    }

    /**
     * Silêncio, não erro: sem rede, sem usuário logado, resposta diferente de
     * 200 ou corpo ilegível, devolve null.
     */
    private suspend fun doServidor(placa: String): VeiculoConhecido? {
        val resposta = try {
            api.getComConsulta(listOf("v1", "unidades", unidadeId, "veiculos", placa), emptyMap())
        } catch (_: IOException) {
            return null
        } catch (_: SemUsuarioLogado) {
            return null
        }

        if (resposta.status != HTTP_OK) return null

        return try {
            Json.parseToJsonElement(resposta.corpo).jsonObject.veiculo().takeUnless { it.vazio }
        } catch (_: SerializationException) {
            // Corpo que não é JSON válido.
            null
        } catch (_: IllegalArgumentException) {
            // JSON que não tem a forma esperada.
            null
        }
    }

    private fun JsonObject.veiculo() = VeiculoConhecido(
        marca = texto("marca"),
        modelo = texto("modelo"),
        cor = texto("cor"),
        categoriaVeiculoId = texto("categoria_veiculo_id"),
    )

    /**
     * A missing key or JSON null gives null. An object or array under the key throws
     * IllegalArgumentException, which doServidor catches.
     */
    private fun JsonObject.texto(nome: String): String? = this[nome]?.jsonPrimitive?.contentOrNull
}
