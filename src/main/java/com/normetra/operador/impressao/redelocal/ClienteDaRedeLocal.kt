package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import com.normetra.cripto.Cripto
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull

/** Prazo de uma impressão pela rede local. */
internal val PRAZO_DA_IMPRESSAO = 3.seconds

/** Prazo do pareamento de um celular. */
internal val PRAZO_DO_PAREAMENTO = 10.seconds

/** Prazo da conferência com o celular. */
internal val PRAZO_DA_CONFERENCIA = 500.milliseconds

/** Tamanho, em bytes, do desafio. */
private const val BYTES_DO_DESAFIO = 16

/** Conversa do celular com o programa do Windows, pela rede local. */
class ClienteDaRedeLocal(
    private val http: HttpClient,
    private val prazo: Duration = PRAZO_DA_IMPRESSAO,
    private val prazoDoPareamento: Duration = PRAZO_DO_PAREAMENTO,
    private val prazoDaConferencia: Duration = PRAZO_DA_CONFERENCIA,
    private val novoDesafio: () -> ByteArray = { Cripto.bytesAleatorios(16) },
) {

    /**
     * Pareia este celular com o Windows que esta mostrando o [codigo]; o codigo em si
     * nunca trafega aqui.
     *
     * Do codigo e do sal do convite sai a **chave**, que assina o pedido de pareamento,
     * confere o aceite e fica guardada no [WindowsPareado].
     */
    suspend fun parear(
        endereco: String,
        porta: Int,
        codigo: String,
        celularId: String,
        celularNome: String,
    ): ResultadoDoPareamento {
        val base = "http://$endereco:$porta"

        val aberto = trazer(prazoDoPareamento) { http.get("$base/v1/pareamento") }
            ?: return ResultadoDoPareamento.SemResposta
        // A 404 on this GET means the Windows has no pairing code open right now.
        if (aberto.status == HttpStatusCode.NotFound.value) return ResultadoDoPareamento.SemCodigoAberto
        // An invite that cannot be parsed is treated like no answer at all.
        val convite = ConviteDaRedeLocal.deJson(aberto.corpo) ?: return ResultadoDoPareamento.SemResposta
        // Only the key leaves this point; the code itself is never sent.
        val chave = CodigoDoPareamento.chave(codigo, convite.sal)

        val corpo = PedidoDePareamento(celularId, celularNome).paraJson()
        val resposta = trazer(prazoDoPareamento) {
            postar("$base/v1/parear", corpo, AssinaturaPeloPareamento(chave), celularId)
        } ?: return ResultadoDoPareamento.SemResposta

        return when (resposta.status) {
            // 401 here means the Windows rejected the signature, so the key derived from the typed
            // code differs from its own.
            HttpStatusCode.Unauthorized.value -> ResultadoDoPareamento.CodigoErrado
            HttpStatusCode.NotFound.value -> ResultadoDoPareamento.SemCodigoAberto
            else -> resposta.assinadaCom(AssinaturaPeloPareamento(chave))
                ?.let { PareamentoAceito.deJson(it) }
                ?.let { aceito ->
                    ResultadoDoPareamento.Pareado(
                        WindowsPareado(aceito.windowsId, aceito.windowsNome, endereco, porta, chave),
                    )
                }
                ?: ResultadoDoPareamento.SemResposta
        }
    }

    suspend fun imprimir(
        windows: WindowsPareado,
        pedido: PedidoPelaRedeLocal,
    ): RespostaDaImpressaoNaRede? =
        imprimir(windows.destino, windows.naRede, pedido)

    suspend fun imprimir(
        destino: DestinoDaRedeLocal,
        endereco: EnderecoNaRede,
        pedido: PedidoPelaRedeLocal,
    ): RespostaDaImpressaoNaRede? {
        val resposta = trazer(prazo) {
            postar(endereco.url("/v1/imprimir"), pedido.paraJson(), destino.assinatura, pedido.celularId)
        } ?: return null

        val assinado = resposta.assinadaCom(destino.assinatura) ?: return null
        val recebido = RespostaDaImpressaoNaRede.deJson(assinado) ?: return null

        // O recibo tem de ser o deste pedido.
        return if (recebido.pedidoId == pedido.pedidoId) recebido else null
    }

    /**
     * Confere se o endereco responde como o Windows pareado: um desafio novo tem de voltar
     * assinado pela chave do destino, junto com o id desse Windows.
     */
    suspend fun conferir(windows: WindowsPareado, endereco: String, porta: Int, celularId: String): Boolean =
        conferir(windows.destino, EnderecoNaRede(endereco, porta), celularId)

    suspend fun conferir(destino: DestinoDaRedeLocal, endereco: EnderecoNaRede, celularId: String): Boolean {
        // A new challenge on every call, so no two checks expect the same reply.
        val desafio = novoDesafio()
        val corpo = PedidoDePing(celularId, desafio).paraJson()

        val resposta = trazer(prazoDaConferencia) {
            postar(endereco.url("/v1/ping"), corpo, destino.assinatura, celularId)
        } ?: return false

        val assinado = resposta.assinadaCom(destino.assinatura) ?: return false
        val ping = RespostaDoPing.deJson(assinado) ?: return false
        // Matching the fresh challenge keeps an old signed reply from passing, and the id check
        // rejects another Windows that holds the same key.
        return ping.windowsId == destino.windowsId && ping.desafio.contentEquals(desafio)
    }

    private fun EnderecoNaRede.url(caminho: String): String =
        "http://$endereco:$porta$caminho"

    private suspend fun postar(
        url: String,
        corpo: String,
        assinatura: FormaDaAssinatura,
        celularId: String,
    ): HttpResponse =
        http.post(url) {
            contentType(ContentType.Application.Json)
            header("X-Normetra-Celular", celularId)
            // The signature covers this exact string, which is also the body sent; serializing
            // again between signing and sending would break the check on the other side.
            header(assinatura.cabecalho, assinatura.assinar(corpo))
            setBody(corpo)
        }

    /** Devolve null em vez de lancar, salvo no cancelamento, que segue adiante. */
    private suspend fun trazer(limite: Duration, chamada: suspend () -> HttpResponse): Recebida? {
        return try {
            withTimeoutOrNull(limite) {
                val resposta = chamada()
                // The body is read inside the time limit, so a response that starts but stalls
                // also ends as null.
                Recebida(resposta.status.value, resposta.bodyAsText(), resposta.headers)
            }
        } catch (cancelada: CancellationException) {
            throw cancelada
        } catch (e: Exception) {
            null // conexao recusada ou caida no meio da resposta
        }
    }

    /** Resposta lida por inteiro: status, corpo e cabecalhos. */
    private class Recebida(val status: Int, val corpo: String, val cabecalhos: Headers) {
        /** O corpo, se veio com status OK e a assinatura certa; senao, null. */
        fun assinadaCom(forma: FormaDaAssinatura): String? =
            corpo.takeIf { status == HttpStatusCode.OK.value && forma.confere(it, cabecalhos[forma.cabecalho]) }
    }
}
