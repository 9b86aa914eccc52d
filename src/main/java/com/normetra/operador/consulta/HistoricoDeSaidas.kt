package com.normetra.operador.consulta

import com.normetra.calculo.lerDinheiro
import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.Timestamptz
import com.normetra.operador.api.ChamadasExtras
import com.normetra.operador.dinheiro.MeioDePagamento
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.saida.Permanencia
import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.operador.texto.NumeroDoTicket
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import com.normetra.ticket.descricaoDoVeiculo

import java.io.IOException

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Linhas pedidas por página. */
private const val POR_PAGINA = 50

const val DIAS_DA_BUSCA_POR_PLACA = 4

/** Nome de cada dia da semana em português. */
internal val DIAS_DA_SEMANA = mapOf(
    DayOfWeek.MONDAY to "Segunda",
    DayOfWeek.TUESDAY to "Terça",
    DayOfWeek.WEDNESDAY to "Quarta",
    DayOfWeek.THURSDAY to "Quinta",
    DayOfWeek.FRIDAY to "Sexta",
    DayOfWeek.SATURDAY to "Sábado",
    DayOfWeek.SUNDAY to "Domingo",
)

/**
 * Mensagens para os erros que o servidor devolve nesta consulta; os demais vão para
 * [MensagensDaEntrada].
 */
private val ERROS = mapOf(
    "periodo_invalido" to "O servidor recusou o período do histórico.",
    "pagina_invalida" to "O servidor recusou o período do histórico.",
    "sem_permissao" to "Seu papel nesta unidade não permite ver o histórico de saídas.",
    "unidade_desconhecida" to "Unidade não encontrada no servidor.",
)

private const val HTTP_OK = 200

/**
 * The dash shown in place of a missing duration.
 */
private const val SEM_VALOR = "\u2014"

private const val SO_ONLINE = "Histórico de saídas disponível só online."

private const val ILEGIVEL = "Não foi possível ler o histórico de saídas."

private const val BAIXA_NA_ENTRADA = "baixa_na_entrada"

/** Consulta o histórico de saídas de uma unidade em `GET v1/unidades/{id}/saidas`. */
class HistoricoDeSaidas(
    private val api: ChamadasExtras,
    private val unidadeId: String,
    fusoHorario: String,
    private val horario: HorarioDaUnidade,
) {
    /**
     * An unknown zone id fails here, when the object is built, not on each search.
     */
    private val fuso = TimeZone.of(fusoHorario)

    /**
     * Uma página do que saiu no [dia], com tempos, valores e meios já prontos para a tela. Com
     * [placa], a busca começa em [DiaDoHistorico.primeiroDia].
     */
    suspend fun buscar(dia: DiaDoHistorico, placa: String, pagina: Int): PaginaDeSaidas {
        val resposta = try {
            api.getComConsulta(
                caminho = listOf("v1", "unidades", unidadeId, "saidas"),
                // A janela do dia no fuso da unidade.
                consulta = buildMap {
                    // A plate search starts the window earlier, at the first day from primeiroDia;
                    // the end stays at the start of the following day, so the whole chosen day is
                    // covered.
                    put("de", Timestamptz.escrever(dia.primeiroDia(placa.isNotEmpty()).inicio(fuso)))
                    put("ate", Timestamptz.escrever(dia.seguinte.inicio(fuso)))
                    put("pagina", pagina.toString())
                    put("por_pagina", POR_PAGINA.toString())
                    // An empty plate sends no filter at all rather than an empty one.
                    if (placa.isNotEmpty()) put("placa", placa)
                },
            )
        } catch (_: IOException) {
            // Sem rede: o histórico só existe online.
            return PaginaDeSaidas.Indisponivel(SO_ONLINE)
        } catch (_: SemUsuarioLogado) {
            // Only network failures and a missing login are turned into messages; any other
            // exception reaches the caller.
            return PaginaDeSaidas.Indisponivel("Sessão encerrada. Entre de novo.")
        }

        // Only exactly 200 counts as success. The error code is looked up in this query's messages
        // first, then in the general entry messages.
        if (resposta.status != HTTP_OK) {
            return PaginaDeSaidas.Indisponivel(
                mensagem = ERROS[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro),
            )
        }

        // Malformed JSON, a value of the wrong JSON type and a non-integer number all throw
        // IllegalArgumentException or a subclass, and a missing key throws NoSuchElementException,
        // so either becomes the unreadable message instead of escaping to the caller.
        return try {
            itens(resposta)
        } catch (_: IllegalArgumentException) {
            // Um campo fora do formato esperado.
            PaginaDeSaidas.Indisponivel(ILEGIVEL)
        } catch (_: NoSuchElementException) {
            PaginaDeSaidas.Indisponivel(ILEGIVEL)
        }
    }

    /** A página no jeito da tela; campo ausente ou fora do formato lança exceção. */
    private fun itens(resposta: RespostaDaApi): PaginaDeSaidas.Itens {
        val corpo = Json.parseToJsonElement(resposta.corpo).jsonObject
        // One bad item makes the whole page unreadable; no item is skipped.
        val itens = corpo.getValue("itens").jsonArray.map { saida(it.jsonObject) }
        return PaginaDeSaidas.Itens(itens, corpo.getValue("total").jsonPrimitive.int)
    }

    private fun saida(item: JsonObject): SaidaNoHistorico {
        // The key must exist, but a null or non-integer value yields null and shows the dash.
        val minutos = item.getValue("permanencia_minutos").jsonPrimitive.intOrNull
        // Nome do meio, não a chave.
        val meios = item.getValue("meios_pagamento").jsonArray.map {
            MeioDePagamento.rotuloDe(it.jsonPrimitive.content)
        }
        return SaidaNoHistorico(
            id = item.getValue("id").jsonPrimitive.content,
            placa = opcional(item, "placa"),
            ticket = NumeroDoTicket.naTela(opcional(item, "numero_ticket")?.ifEmpty { null }),
            evadida = item.getValue("status").jsonPrimitive.content == StatusDaEstadia.EVADIDA.valor,
            entrada = momento(item.getValue("entrada_em").jsonPrimitive.content),
            saida = momento(item.getValue("saida_em").jsonPrimitive.content),
            // Sem minutos vindos do servidor, a permanência fica com o traço.
            permanencia = if (minutos == null) SEM_VALOR else Permanencia.deMinutos(minutos),
            valor = opcional(item, "valor_total")?.let(::lerDinheiro),
            // Sem nenhum meio, fica null.
            meios = meios.joinToString(", ").ifEmpty { null },
            vaga = opcional(item, "vaga_codigo"),
            veiculo = descricaoDoVeiculo(
                marca = opcional(item, "veiculo_marca"),
                modelo = opcional(item, "veiculo_modelo"),
                cor = opcional(item, "veiculo_cor"),
            ),
            entradaPor = item.textoOpcional("operador_entrada_nome"),
            saidaPor = item.textoOpcional("operador_saida_nome"),
            baixaNaEntrada = verdadeiro(item, BAIXA_NA_ENTRADA),
        )
    }

    /** Data e hora pelo horário da unidade; texto que não se lê como momento passa como veio. */
    private fun momento(texto: String) =
        Timestamptz.ler(texto)?.let(horario::dataEHora) ?: texto

    /** Um campo que o servidor sempre manda: `JsonNull` vai a null, nunca a um tropeço. */
    private fun opcional(saida: JsonObject, nome: String) =
        saida.getValue(nome).jsonPrimitive.contentOrNull

    /** Campo booleano que pode faltar: ausente, texto ou não booleano conta como false. */
    private fun verdadeiro(saida: JsonObject, nome: String): Boolean {
        // A string primitive counts as false even when it reads "true", since only a JSON boolean
        // should turn this on; a missing key or non-primitive value is false too.
        val campo = saida[nome] as? JsonPrimitive ?: return false
        if (campo.isString) return false
        return campo.booleanOrNull ?: false
    }
}
