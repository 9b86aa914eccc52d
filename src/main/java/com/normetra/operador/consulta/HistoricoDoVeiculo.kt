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
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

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
        val ate = agora()
        val resposta = try {
            // Only the first page of up to 50 items is requested. The summary uses the server
            // total, which can exceed the listed items.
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
            // Without a network the history is not available, so a message replaces the exception.
            return HistoricoNaTela.Indisponivel("Histórico disponível só online.")
        } catch (_: SemUsuarioLogado) {
            return HistoricoNaTela.Indisponivel("Sessão encerrada. Entre de novo.")
        }
        if (resposta.status != 200) {
            // Local texts take priority. Other errors fall back to the entry screen's messages.
            val mensagem = ERROS[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro)
            return HistoricoNaTela.Indisponivel(mensagem)
        }
        // A missing field throws NoSuchElementException. A wrong JSON shape throws
        // IllegalArgumentException. Both become a readable message instead of crashing the screen.
        return try {
            visitas(resposta, estadiaAtual)
        } catch (_: IllegalArgumentException) {
            HistoricoNaTela.Indisponivel("Não foi possível ler o histórico.")
        } catch (_: NoSuchElementException) {
            HistoricoNaTela.Indisponivel("Não foi possível ler o histórico.")
        }
    }

    private fun visitas(resposta: RespostaDaApi, estadiaAtual: String?): HistoricoNaTela.Visitas {
        val corpo = Json.parseToJsonElement(resposta.corpo).jsonObject
        val itens = corpo.getValue("itens").jsonArray.map { it.jsonObject }
        // A estadia em curso sai da lista e só fornece os operadores dela.
        val emCurso = itens.firstOrNull { it.texto("id") == estadiaAtual }
        val anteriores = itens.filterNot { it.texto("id") == estadiaAtual }
        // O total vem do servidor e conta a entrada em curso, que sai da lista.
        val total = corpo.getValue("total").jsonPrimitive.int - (itens.size - anteriores.size)
        val resumo = if (total == 0) {
            "Nenhuma visita nos últimos 30 dias"
        } else {
            "${quantidade(total, "visita", "visitas")} nos últimos 30 dias"
        }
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
        val entradaEm = item.texto("entrada_em")
        return VisitaAnterior(
            entradaEm = Timestamptz.ler(entradaEm)?.let(horario::data) ?: entradaEm,
            ticket = item.texto("numero_ticket"),
            permanencia = item.getValue("permanencia_minutos").jsonPrimitive.intOrNull
                ?.let(Permanencia::deMinutos) ?: "—",
            valor = item.getValue("valor_total").jsonPrimitive.contentOrNull?.let(::lerDinheiro),
            operadorEntrada = item.textoOpcional("operador_entrada_nome"),
            operadorSaida = item.textoOpcional("operador_saida_nome"),
        )
    }

    private fun JsonObject.texto(nome: String) = getValue(nome).jsonPrimitive.content
}
