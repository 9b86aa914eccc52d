// Substituto: stands in for the printable documents of the Normetra backend API, as
// operador/documento/DocumentosDoServidor reads them: the unit's day report
// (GET v1/unidades/{u}/relatorio-do-dia) and the receipts of a cash register and of a cash
// movement (GET .../caixas/{id}/comprovante, .../caixas/movimentos/{id}/comprovante). Each one is
// a DOC in the shape of ticket/DocumentoEmJson, built from the store's rows; a register that is
// still open gives the "posição do caixa" document.
package com.normetra.substituto

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject

/** Um documento de impressão (DOC) em montagem. */
private class Documento(private val descricao: String) {
    private val blocos = mutableListOf<JsonObject>()

    fun bloco(tipo: String, vararg campos: Pair<String, String>) {
        blocos += JsonObject(mapOf("tipo" to JsonPrimitive(tipo)) + campos.map { (k, v) -> k to JsonPrimitive(v.take(2000)) })
    }

    fun titulo(texto: String) = bloco("titulo", "texto" to texto)
    fun subtitulo(texto: String) = bloco("subtitulo", "texto" to texto)
    fun campo(rotulo: String, valor: String) = bloco("campo", "rotulo" to rotulo, "valor" to valor)
    fun texto(texto: String) = bloco("texto", "texto" to texto)
    fun separador() = bloco("separador")

    fun tabela(colunas: List<String>, linhas: List<List<String>>) {
        blocos += buildJsonObject {
            put("tipo", "tabela")
            putJsonArray("colunas") { colunas.forEach { addJsonObject { put("titulo", it) } } }
            putJsonArray("linhas") { linhas.forEach { linha -> add(buildJsonArray { linha.forEach { add(JsonPrimitive(it)) } }) } }
        }
    }

    fun json(): JsonObject = buildJsonObject {
        put("versao", 1)
        put("descricao", descricao.take(200))
        put("blocos", JsonArray(blocos.take(200)))
    }
}

internal fun io.ktor.server.routing.Route.rotasDosDocumentos(servidor: Servidor) {
    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/relatorio-do-dia") {
        val unidade = unidadeDoAparelho()
        val unidadeId = unidade.texto("id")!!
        exigirPermissao(unidadeId, "relatorio.ver")
        val treinamento = if (consulta("treinamento") == "true") 1L else 0L
        val fuso = fusoDe(unidade)
        val hoje = agora().atZone(fuso).toLocalDate()
        fun deHoje(texto: String?) = instante(texto)?.atZone(fuso)?.toLocalDate() == hoje
        val documento = armazem.ler {
            val estadias = linhas("estadias").filter {
                it.texto("unidade_id") == unidadeId && (it.inteiro("treinamento") ?: 0L) == treinamento
            }
            val pagamentos = linhas("pagamentos").filter {
                it.texto("unidade_id") == unidadeId && it.texto("status") == "aprovado" &&
                    (it.inteiro("treinamento") ?: 0L) == treinamento && deHoje(it.texto("pago_em"))
            }
            Documento("Relatório do dia ${hoje.format(DIA)}").apply {
                titulo("Relatório do dia")
                subtitulo(unidade.texto("nome").orEmpty())
                campo("Data", hoje.format(DIA))
                if (treinamento == 1L) texto("MODO TREINAMENTO")
                separador()
                campo("Entradas", estadias.count { deHoje(it.texto("entrada_em")) }.toString())
                campo("Saídas", estadias.count { it.texto("status") == "encerrada" && deHoje(it.texto("saida_em")) }.toString())
                campo("Canceladas", estadias.count { it.texto("status") == "cancelada" && deHoje(it.texto("entrada_em")) }.toString())
                campo("Evasões", estadias.count { it.texto("status") == "evadida" && deHoje(it.texto("saida_em")) }.toString())
                campo("No pátio agora", estadias.count { it.texto("status") in NO_PATIO }.toString())
                separador()
                val porMeio = pagamentos.groupBy { it.texto("meio").orEmpty() }
                tabela(
                    listOf("Meio", "Pagamentos", "Valor"),
                    porMeio.map { (meio, lista) -> listOf(meio, lista.size.toString(), reais(lista.sumOf { centavos(it.texto("valor")) })) },
                )
                campo("Total recebido", reais(pagamentos.sumOf { centavos(it.texto("valor")) }))
                separador()
                bloco("rodape", "texto" to "Emitido em ${agora().atZone(fuso).format(DATA_E_HORA)}")
            }
        }
        call.responderJson(buildJsonObject { put("documento", documento.json()) })
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/caixas/movimentos/{id}/comprovante") {
        val unidade = unidadeDoAparelho()
        val fuso = fusoDe(unidade)
        val vias = armazem.ler {
            val movimento = linha("caixa_movimentos", parametro("id"))
            val caixa = linha("caixas", movimento?.texto("caixa_id"))?.takeIf { it.texto("unidade_id") == unidade.texto("id") }
            if (movimento == null || caixa == null) recusar(HttpStatusCode.NotFound, "movimento_desconhecido")
            val tipo = movimento.texto("tipo").orEmpty().replaceFirstChar { it.uppercase() }
            listOf("Via do caixa", "Via de quem recebeu").map { via ->
                Documento("$tipo do caixa").apply {
                    titulo(tipo)
                    subtitulo(unidade.texto("nome").orEmpty())
                    texto(via)
                    separador()
                    campo("Valor", reais(centavos(movimento.texto("valor"))))
                    campo("Motivo", movimento.texto("motivo") ?: "—")
                    campo("Caixa aberto em", dataEHora(caixa.texto("aberto_em"), fuso))
                    campo("Registrado por", nomeDoUsuario(movimento.texto("usuario_id")) ?: "—")
                    movimento.texto("autorizado_por")?.let { campo("Autorizado por", nomeDoUsuario(it) ?: it) }
                    campo("Em", dataEHora(movimento.texto("ocorrido_em"), fuso))
                    if (movimento.inteiro("treinamento") == 1L) texto("MODO TREINAMENTO")
                    bloco("assinatura", "rotulo" to "Assinatura")
                }
            }
        }
        responderVias(vias)
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/caixas/{id}/comprovante") {
        val unidade = unidadeDoAparelho()
        val fuso = fusoDe(unidade)
        val vias = armazem.ler {
            val caixa = linha("caixas", parametro("id"))?.takeIf { it.texto("unidade_id") == unidade.texto("id") }
                ?: recusar(HttpStatusCode.NotFound, "caixa_desconhecido")
            val caixaId = caixa.texto("id")
            val aberto = caixa.texto("status") == "aberto"
            val movimentos = linhas("caixa_movimentos").filter { it.texto("caixa_id") == caixaId }
            val dinheiro = linhas("pagamentos")
                .filter { it.texto("caixa_id") == caixaId && it.texto("meio") == "dinheiro" && it.texto("status") == "aprovado" }
                .sumOf { centavos(it.texto("valor")) }
            val outros = linhas("pagamentos")
                .filter { it.texto("caixa_id") == caixaId && it.texto("meio") != "dinheiro" && it.texto("status") == "aprovado" }
                .groupBy { it.texto("meio").orEmpty() }
            val suprimentos = movimentos.filter { it.texto("tipo") == "suprimento" }.sumOf { centavos(it.texto("valor")) }
            val sangrias = movimentos.filter { it.texto("tipo") == "sangria" }.sumOf { centavos(it.texto("valor")) }
            val estornos = linhas("estornos").filter { it.texto("caixa_id") == caixaId }.sumOf { centavos(it.texto("valor")) }
            val calculado = caixa.texto("valor_calculado_fechamento")?.let(::centavos)
                ?: (centavos(caixa.texto("valor_abertura")) + dinheiro + suprimentos - sangrias - estornos)
            val codigo = linha("dispositivos", caixa.texto("dispositivo_id"))?.texto("codigo") ?: "—"
            listOf("Via do operador", "Via da gerência").map { via ->
                Documento(if (aberto) "posição do caixa $codigo" else "Fechamento do caixa $codigo").apply {
                    titulo(if (aberto) "Posição do caixa" else "Fechamento do caixa")
                    subtitulo(unidade.texto("nome").orEmpty())
                    texto(via)
                    separador()
                    campo("Operador", nomeDoUsuario(caixa.texto("operador_id")) ?: "Caixa da unidade")
                    campo("Aparelho", codigo)
                    campo("Aberto em", dataEHora(caixa.texto("aberto_em"), fuso))
                    if (!aberto) campo("Fechado em", dataEHora(caixa.texto("fechado_em"), fuso))
                    separador()
                    campo("Fundo de troco", reais(centavos(caixa.texto("valor_abertura"))))
                    campo("Recebido em dinheiro", reais(dinheiro))
                    campo("Suprimentos", reais(suprimentos))
                    campo("Sangrias", reais(sangrias))
                    campo("Estornos", reais(estornos))
                    campo("Dinheiro esperado", reais(calculado))
                    if (!aberto) {
                        val informado = caixa.texto("valor_informado_fechamento")?.let(::centavos)
                        campo("Dinheiro contado", informado?.let(::reais) ?: "—")
                        informado?.let { campo("Diferença", reais(it - calculado)) }
                    }
                    if (outros.isNotEmpty()) {
                        separador()
                        tabela(
                            listOf("Outros meios", "Valor"),
                            outros.map { (meio, lista) -> listOf(meio, reais(lista.sumOf { centavos(it.texto("valor")) })) },
                        )
                    }
                    if (caixa.inteiro("treinamento") == 1L) texto("MODO TREINAMENTO")
                    bloco("assinatura", "rotulo" to "Operador")
                }
            }
        }
        responderVias(vias)
    }
}

private suspend fun Chamada.responderVias(vias: List<Documento>) {
    call.responderJson(
        buildJsonObject {
            putJsonArray("vias") { vias.forEach { via -> addJsonObject { put("documento", via.json()) } } }
        },
    )
}

private val DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val DATA_E_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

private fun fusoDe(unidade: JsonObject): ZoneId =
    runCatching { ZoneId.of(unidade.texto("fuso_horario")) }.getOrDefault(ZoneId.of("America/Sao_Paulo"))

private fun dataEHora(texto: String?, fuso: ZoneId): String =
    instante(texto)?.atZone(fuso)?.format(DATA_E_HORA) ?: "—"

/** "12.34" → 1234 centavos; texto fora do formato vale zero. */
internal fun centavos(texto: String?): Long {
    if (texto == null || !DINHEIRO.matches(texto)) return 0L
    val negativo = texto.startsWith("-")
    val (inteiro, fracao) = texto.removePrefix("-").split('.')
    val valor = inteiro.toLong() * 100 + fracao.toLong()
    return if (negativo) -valor else valor
}

/** 1234 → "R$ 12,34". */
internal fun reais(centavos: Long): String {
    val sinal = if (centavos < 0) "-" else ""
    val absoluto = kotlin.math.abs(centavos)
    val inteiro = (absoluto / 100).toString().reversed().chunked(3).joinToString(".").reversed()
    return "${sinal}R$ $inteiro,${"%02d".format(absoluto % 100)}"
}
