/*
 * Fetches a plate's visits to the unit over the last thirty days from the server and turns them
 * into screen text. `buscar` asks for the first page, 50 per page, and turns network, session,
 * status and reading failures into `Indisponivel` with a message. A successful body goes to
 * `visitas`, which takes out the stay in progress, corrects the total and formats each remaining
 * item through `visita`.
 */
package com.normetra.operador.consulta

import com.normetra.calculo.lerDinheiro
import com.normetra.dados.Timestamptz
import com.normetra.operador.api.ChamadasExtras
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.saida.Permanencia
import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.operador.texto.quantidade
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import java.io.IOException
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * As visitas anteriores de uma placa na unidade, lidas do servidor.
 */
class HistoricoDoVeiculo(
    private val api: ChamadasExtras,
    private val unidadeId: String,
    private val horario: HorarioDaUnidade,
    private val agora: () -> Instant,
) {

    suspend fun buscar(placa: String, estadiaAtual: String?): HistoricoNaTela {
        // Reading the clock once keeps `de` and `ate` exactly `JANELA_DO_HISTORICO` apart, so an
        // `ate` at noon on the 31st gives a `de` at noon on the 1st.
        val ate = agora()
        val resposta = try {
            api.getComConsulta(
                listOf("v1", "unidades", unidadeId, "veiculos", placa, "historico"),
                mapOf(
                    "de" to Timestamptz.escrever(ate - JANELA_DO_HISTORICO),
                    "ate" to Timestamptz.escrever(ate),
                    "pagina" to "1",
                    "por_pagina" to "50",
                ),
            )
        } catch (_: IOException) {
            return HistoricoNaTela.Indisponivel("Histórico disponível só online.")
        } catch (_: SemUsuarioLogado) {
            return HistoricoNaTela.Indisponivel("Sessão encerrada. Entre de novo.")
        }
        if (resposta.status != 200) {
            // A code listed in `ERROS` wins, and any other code falls back to the general entry
            // messages.
            val mensagem = ERROS[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro)
            return HistoricoNaTela.Indisponivel(mensagem)
        }
        return try {
            // Malformed JSON or a field of the wrong kind raises `IllegalArgumentException`, and a
            // missing key raises `NoSuchElementException` from `getValue`. Both become the same
            // reading message, and other exception types are not caught here.
            visitas(resposta, estadiaAtual)
        } catch (_: IllegalArgumentException) {
            HistoricoNaTela.Indisponivel("Não foi possível ler o histórico.")
        } catch (_: NoSuchElementException) {
            HistoricoNaTela.Indisponivel("Não foi possível ler o histórico.")
        }
    }

    private fun visitas(resposta: RespostaDaApi, estadiaAtual: String?): HistoricoNaTela.Visitas {
        val corpo = Json.parseToJsonElement(resposta.corpo).jsonObject
        // Every item must be a JSON object with an `id` field, or the whole reply counts as
        // unreadable.
        val itens = corpo.getValue("itens").jsonArray.map { it.jsonObject }
        // A estadia em curso sai da lista e só fornece os operadores dela.
        val emCurso = itens.firstOrNull { it.texto("id") == estadiaAtual }
        // With a null `estadiaAtual` no `id` text matches, so nothing is removed and `emCurso`
        // stays null.
        val anteriores = itens.filterNot { it.texto("id") == estadiaAtual }
        // O total vem do servidor e conta a entrada em curso, que sai da lista.
        val total = corpo.getValue("total").jsonPrimitive.int - (itens.size - anteriores.size)
        // For example, a server total of 5 with one matching item in this page gives 5 - 1 = 4,
        // shown as "4 visitas". If the current stay is not in the page, nothing is subtracted.
        val resumo = if (total == 0) {
            "Nenhuma visita nos últimos 30 dias"
        } else {
            "${quantidade(total, "visita", "visitas")} nos últimos 30 dias"
        }
        // The operators block is null when the current stay was not among the returned items.
        return HistoricoNaTela.Visitas(
            resumo,
            anteriores.map(::visita),
            emCurso?.let {
                OperadoresDaEstadia(
                    it.textoOpcional("operador_entrada_nome"),
                    it.textoOpcional("operador_saida_nome"),
                )
            },
        )
    }

    private fun visita(item: JsonObject): VisitaAnterior {
        // When the timestamp cannot be read, the raw text is shown as the date.
        val entradaEm = item.texto("entrada_em")
        return VisitaAnterior(
            data = Timestamptz.ler(entradaEm)?.let(horario::data) ?: entradaEm,
            ticket = item.textoOpcional("numero_ticket") ?: "—",
            permanencia = item.getValue("permanencia_minutos").jsonPrimitive.intOrNull
                ?.let(Permanencia::deMinutos) ?: "—",
            valor = item.getValue("valor_total").jsonPrimitive.contentOrNull?.let(::lerDinheiro),
            entradaPor = item.textoOpcional("operador_entrada_nome"),
            saidaPor = item.textoOpcional("operador_saida_nome"),
        )
    }

    /**
     * The key must exist and hold a primitive, and a missing key throws `NoSuchElementException`,
     * which `buscar` catches. Use `textoOpcional` for fields that may be absent.
     */
    private fun JsonObject.texto(nome: String) = getValue(nome).jsonPrimitive.content
}

/**
 * A janela do histórico de visitas: trinta dias.
 */
internal val JANELA_DO_HISTORICO: Duration = 30.toDuration(DurationUnit.DAYS)

/**
 * A janela em dias.
 */
private const val DIAS_DA_JANELA = 30

private const val PRIMEIRA_PAGINA = "1"
private const val POR_PAGINA = "50"

/** O status HTTP de sucesso. */
private const val HTTP_OK = 200

private const val SEM_PERMANENCIA = "—"

private const val SO_ONLINE = "Histórico disponível só online."
private const val ILEGIVEL = "Não foi possível ler o histórico."

/**
 * Public names for the same operator fields that `visitas` and `visita` read.
 */
const val ENTRADA_POR = "operador_entrada_nome"
const val SAIDA_POR = "operador_saida_nome"

/**
 * As mensagens para os códigos de erro do histórico.
 */
private val ERROS: Map<String, String> = mapOf(
    "placa_invalida" to "Placa fora do formato para o histórico.",
    // Os dois códigos dão a mesma mensagem.
    "periodo_invalido" to "O servidor recusou o período do histórico.",
    "pagina_invalida" to "O servidor recusou o período do histórico.",
    "sem_permissao" to "Seu papel nesta unidade não permite ver o histórico.",
    "unidade_desconhecida" to "Unidade não encontrada no servidor.",
)

/**
 * Devolve o texto do campo, ou `null` quando ele não veio ou é nulo.
 */
internal fun JsonObject.textoOpcional(nome: String): String? = this[nome]?.jsonPrimitive?.contentOrNull
