/*
 * Fetches one stay's ticket from the server and turns the reply into a TicketDoServidor: either
 * Achado with a filled TicketDaEstadia, or Indisponivel with a message for the operator. buscar
 * makes the GET and maps network failure, lost session and non-200 status to messages, then hands
 * the body to lido. Shape errors in lido, such as missing keys, wrong JSON types, a bad UUID or a
 * bad timestamp, surface as IllegalArgumentException or NoSuchElementException, and buscar turns
 * them into ILEGIVEL. The unidadeId given at construction is both part of the request path and
 * copied into every ticket.
 */
package com.normetra.operador.impressao

import com.normetra.dados.Timestamptz
import com.normetra.operador.api.ChamadasExtras
import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import com.normetra.ticket.descricaoDoVeiculo

import java.io.IOException
import java.util.NoSuchElementException

import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Only exactly 200 counts as success; any other status, even another 2xx, takes the error-message
 * path.
 */
private const val HTTP_OK = 200

private const val SEM_CONEXAO =
    "Sem conexão: o ticket desta estadia não está neste aparelho e só abre com internet."
private const val ILEGIVEL = "Não foi possível ler o ticket desta estadia."

/** Erros com mensagem própria aqui; os demais vão para [MensagensDaEntrada]. */
private val ERROS = mapOf(
    "sem_permissao" to "Seu papel nesta unidade não permite ver o ticket desta estadia.",
    "estadia_desconhecida" to "Esta estadia não foi encontrada no servidor.",
)

/**
 * Busca no servidor o ticket de uma estadia da unidade, no envelope `{estadia}`, para
 * reimprimir quando ele não está no aparelho.
 */
class TicketNoServidor(
    private val api: ChamadasExtras,
    private val unidadeId: String,
) {

    // Network, session, status and parsing problems all come back as Indisponivel; any other
    // exception from api propagates to the caller.
    suspend fun buscar(estadiaId: String): TicketDoServidor {
        val resposta = try {
            api.getComConsulta(
                listOf("v1", "unidades", unidadeId, "estadias", estadiaId, "ticket"),
                emptyMap(),
            )
        } catch (_: IOException) {
            return TicketDoServidor.Indisponivel(SEM_CONEXAO)
        } catch (_: SemUsuarioLogado) {
            return TicketDoServidor.Indisponivel("Sessão encerrada. Entre de novo.")
        }
        // A code listed in ERROS wins; for example, "sem_permissao" gets the local text, and any
        // other code goes to MensagensDaEntrada.doErro.
        if (resposta.status != HTTP_OK) {
            return TicketDoServidor.Indisponivel(
                ERROS[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro))
        }
        // kotlinx.serialization's SerializationException from malformed JSON is an
        // IllegalArgumentException, so it lands here too, as do failures from Uuid.parse and
        // requireNotNull.
        return try { lido(resposta) } catch (_: IllegalArgumentException) {
            TicketDoServidor.Indisponivel(ILEGIVEL)
        } catch (_: NoSuchElementException) {
            TicketDoServidor.Indisponivel(ILEGIVEL)
        }
    }

    private fun lido(resposta: RespostaDaApi): TicketDoServidor {
        // The body must be an object whose "estadia" is itself an object, or jsonObject throws
        // IllegalArgumentException.
        val estadia = Json.parseToJsonElement(resposta.corpo)
            .jsonObject.getValue("estadia").jsonObject
        val numero = estadia.texto("numero_ticket")
        val codigo = estadia.texto("codigo_retirada")
        // A JSON null counts as absent, so either field being null yields this message instead of
        // a ticket.
        if (numero == null || codigo == null) {
            return TicketDoServidor.Indisponivel(
                "Ticket criado pelo QR: sem número nem código de retirada " +
                    "para reimprimir até a entrada chegar pela sincronização.")
        }
        // The key must exist, but a JSON null or a non-object value just leaves veiculo null.
        val veiculo = estadia.getValue("veiculo") as? JsonObject
        // Keys read with getValue must be present even when their value is null; only "avisos" may
        // be missing.
        val ticket = TicketDaEstadia(
            estadiaId = Uuid.parse(estadia.getValue("id").jsonPrimitive.content),
            unidadeId = unidadeId,
            placa = estadia.texto("placa").orEmpty(),
            numeroTicket = numero,
            codigoRetirada = codigo,
            entradaEm = instante(estadia.getValue("entrada_em").jsonPrimitive.content),
            treinamento = estadia.booleano("treinamento"),
            veiculo = veiculo?.let {
                descricaoDoVeiculo(it.texto("marca"), it.texto("modelo"), it.texto("cor"))
            },
            saidaEm = estadia.texto("saida_em")?.let { instante(it) },
            noPatio = estadia.booleano("no_patio"),
            qrOriginal = estadia.texto("qr"),
            mensalista = estadia.temOAviso("MENSALISTA"),
        )
        return TicketDoServidor.Achado(ticket)
    }

    /** Se a lista `avisos` da estadia traz [aviso]; sem a lista, não traz. */
    private fun JsonObject.temOAviso(aviso: String): Boolean =
        (this["avisos"] as? JsonArray)
            ?.any { (it as? JsonPrimitive)?.contentOrNull == aviso } == true

    // A null from Timestamptz.ler becomes IllegalArgumentException, which buscar reports as
    // ILEGIVEL.
    private fun instante(texto: String): Instant = requireNotNull(Timestamptz.ler(texto))

    // A missing key throws NoSuchElementException; a JSON null gives null; an object or array
    // throws IllegalArgumentException.
    private fun JsonObject.texto(nome: String): String? =
        getValue(nome).jsonPrimitive.contentOrNull

    // Both JSON true and the string "true" match; false, null or any other value gives false.
    private fun JsonObject.booleano(nome: String): Boolean =
        getValue(nome).jsonPrimitive.content == "true"
}
