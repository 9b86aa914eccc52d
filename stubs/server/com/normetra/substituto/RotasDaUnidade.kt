// Substituto: stands in for the unit calls of the Normetra backend API, answered from the store's
// rows: the unit-wide cash register (POST v1/unidades/{u}/caixas, GET .../caixa-da-operacao, as
// operador/caixa/CaixaDaUnidadeNoServidor calls them), the stay's situation (SituacaoNoServidor),
// receipt and its holder (operador/recibo/ReciboNoServidor), ticket (TicketNoServidor), the vehicle
// and its visits (ReconhecimentoDoVeiculo, HistoricoDoVeiculo) and the exits history
// (HistoricoDeSaidas).
package com.normetra.substituto

import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Os status de uma estadia com o carro no pátio. */
internal val NO_PATIO = setOf("aberta", "aguardando_pagamento", "paga")

/** O máximo de itens por página nos históricos. */
private const val MAXIMO_POR_PAGINA = 100

internal fun io.ktor.server.routing.Route.rotasDaUnidade(servidor: Servidor) {
    api(servidor, HttpMethod.Post, "/v1/unidades/{u}/caixas") {
        val unidade = unidadeDoAparelho()
        val unidadeId = unidade.texto("id")!!
        exigirPermissao(unidadeId, "caixa.abrir_fechar")
        exigirEscrita()
        val corpo = corpo()
        val valor = corpo.texto("valor_abertura")?.takeIf { DINHEIRO.matches(it) }
            ?: recusar(HttpStatusCode.BadRequest, "pedido_invalido")
        val treinamento = if ((corpo["treinamento"] as? JsonPrimitive)?.booleanOrNull == true) 1L else 0L
        if (unidade.texto("modo_caixa") == "sem_caixa") recusar(HttpStatusCode.Conflict, "unidade_sem_caixa")
        val id = UUID.randomUUID().toString()
        armazem.escrever {
            if (caixaDaUnidade(estado, unidadeId, treinamento) != null) recusar(HttpStatusCode.Conflict, "caixa_ja_aberto")
            val momento = JsonPrimitive(agora().toString())
            gravar(
                "caixas", id,
                JsonObject(
                    mapOf(
                        "unidade_id" to JsonPrimitive(unidadeId),
                        "dispositivo_id" to JsonPrimitive(dispositivoId),
                        "operador_id" to JsonPrimitive(usuarioId),
                        "aberto_em" to momento,
                        "valor_abertura" to JsonPrimitive(valor),
                        "status" to JsonPrimitive("aberto"),
                        "treinamento" to JsonPrimitive(treinamento),
                        "fechado_offline" to JsonPrimitive(0),
                        "da_unidade" to JsonPrimitive(1),
                        "created_at" to momento,
                        "updated_at" to momento,
                    ),
                ),
            )
        }
        call.responderJson(buildJsonObject { put("id", id) }, HttpStatusCode.Created)
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/caixa-da-operacao") {
        val unidadeId = unidadeDoAparelho().texto("id")!!
        val treinamento = if (consulta("treinamento") == "true") 1L else 0L
        val caixa = armazem.ler { caixaDaUnidade(this, unidadeId, treinamento)?.let { it to nomeDoUsuario(it.texto("operador_id")) } }
        call.responderJson(
            buildJsonObject {
                if (caixa == null) {
                    put("caixa", JsonNull)
                } else {
                    putJsonObject("caixa") {
                        put("id", caixa.first.texto("id"))
                        put("operador_nome", caixa.second)
                    }
                }
            },
        )
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/estadias/{e}/situacao") {
        val unidadeId = unidadeDoAparelho().texto("id")!!
        val estadia = estadiaDaUnidade(unidadeId)
        val (motivo, valida) = armazem.ler {
            val motivo = linhas("estadia_eventos")
                .filter { it.texto("estadia_id") == estadia.texto("id") && it.texto("tipo").orEmpty().startsWith("cancel") }
                .maxByOrNull { it.texto("ocorrido_em").orEmpty() }?.texto("motivo")
            val valida = linha("estadias", estadia.texto("duplicada_de")).takeIf { estadia.texto("status") == "cancelada" }
            motivo to valida
        }
        call.responderJson(
            buildJsonObject {
                put("status", estadia.texto("status"))
                put("numero_ticket", estadia.texto("numero_ticket"))
                put("saida_em", estadia.texto("saida_em"))
                put("motivo_cancelamento", motivo)
                if (valida == null) {
                    put("valida", JsonNull)
                } else {
                    putJsonObject("valida") {
                        put("estadia_id", valida.texto("id"))
                        put("numero_ticket", valida.texto("numero_ticket"))
                        put("placa", valida.texto("placa"))
                        put("status", valida.texto("status"))
                        put("entrada_em", valida.texto("entrada_em"))
                        put("saida_em", valida.texto("saida_em"))
                    }
                }
            },
        )
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/estadias/{e}/recibo") {
        val unidade = unidade()
        val estadia = estadiaDaUnidade(unidade.texto("id")!!)
        val cobranca = armazem.ler { cobrancaDoRecibo(this, estadia.texto("id")!!) }
            ?: recusar(HttpStatusCode.Conflict, "recibo_indisponivel")
        val (veiculo, pagamentos) = armazem.ler {
            linha("veiculos", estadia.texto("veiculo_id")) to
                linhas("pagamentos").filter { it.texto("cobranca_id") == cobranca.texto("id") && it.texto("status") == "aprovado" }
        }
        call.responderJson(
            buildJsonObject {
                putJsonObject("rede") { put("nome", servidor.rede.nome) }
                putJsonObject("unidade") {
                    for (campo in listOf(
                        "nome", "fuso_horario", "razao_social", "cnpj", "telefone", "logradouro", "numero",
                        "complemento", "bairro", "cidade", "uf", "cep",
                    )) put(campo, unidade.texto(campo))
                }
                putJsonObject("estadia") {
                    put("numero_ticket", estadia.texto("numero_ticket"))
                    put("placa", estadia.texto("placa"))
                    put("veiculo", veiculoDe(veiculo))
                    put("entrada_em", estadia.texto("entrada_em"))
                    put("saida_em", estadia.texto("saida_em"))
                    put("treinamento", estadia.inteiro("treinamento") == 1L)
                }
                putJsonObject("cobranca") {
                    put("valor_bruto", cobranca.texto("valor_bruto") ?: "0.00")
                    put("valor_descontos", cobranca.texto("valor_descontos") ?: "0.00")
                    put("valor_total", cobranca.texto("valor_total") ?: "0.00")
                    putJsonArray("servicos") {
                        servicosDoDetalhamento(cobranca.texto("detalhamento")).forEach { servico ->
                            addJsonObject {
                                put("nome", servico.texto("nome") ?: "Serviço")
                                put("quantidade", servico.texto("quantidade") ?: "1")
                                put("valor", servico.texto("valor") ?: "0.00")
                            }
                        }
                    }
                }
                putJsonArray("pagamentos") {
                    pagamentos.forEach {
                        addJsonObject {
                            put("meio", it.texto("meio"))
                            put("valor", it.texto("valor"))
                        }
                    }
                }
                putJsonObject("tomador") {
                    put("nome", estadia.texto("recibo_nome"))
                    put("documento", estadia.texto("recibo_documento"))
                }
                put("qr", "https://recibos.example/r/${estadia.texto("id")}")
            },
        )
    }

    api(servidor, HttpMethod.Put, "/v1/unidades/{u}/estadias/{e}/recibo/tomador") {
        val unidadeId = unidade().texto("id")!!
        exigirEscrita()
        val estadia = estadiaDaUnidade(unidadeId)
        armazem.ler { cobrancaDoRecibo(this, estadia.texto("id")!!) } ?: recusar(HttpStatusCode.Conflict, "recibo_indisponivel")
        val corpo = corpo()
        val nome = corpo.texto("nome")?.trim()?.ifEmpty { null }
        val documento = corpo.texto("documento")?.filter(Char::isDigit)?.ifEmpty { null }
        if (nome != null && nome.length !in 2..120) recusar(HttpStatusCode.BadRequest, "nome_invalido")
        if (documento != null && !cpfValido(documento) && !cnpjValido(documento)) recusar(HttpStatusCode.BadRequest, "documento_invalido")
        armazem.escrever {
            mudar(
                "estadias", estadia.texto("id")!!,
                mapOf(
                    "recibo_nome" to JsonPrimitive(nome),
                    "recibo_documento" to JsonPrimitive(documento),
                    "updated_at" to JsonPrimitive(agora().toString()),
                ),
            )
        }
        call.responderJson(buildJsonObject { put("nome", nome); put("documento", documento) })
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/estadias/{e}/ticket") {
        val unidadeId = unidade().texto("id")!!
        val estadia = estadiaDaUnidade(unidadeId)
        val veiculo = armazem.ler { linha("veiculos", estadia.texto("veiculo_id")) }
        call.responderJson(
            buildJsonObject {
                putJsonObject("estadia") {
                    put("id", estadia.texto("id"))
                    put("placa", estadia.texto("placa"))
                    put("numero_ticket", estadia.texto("numero_ticket"))
                    put("codigo_retirada", estadia.texto("codigo_retirada"))
                    put("entrada_em", estadia.texto("entrada_em"))
                    put("treinamento", estadia.inteiro("treinamento") == 1L)
                    put("veiculo", veiculoDe(veiculo))
                    put("saida_em", estadia.texto("saida_em"))
                    put("no_patio", estadia.texto("status") in NO_PATIO)
                    put("qr", estadia.texto("qr_assinatura"))
                    putJsonArray("avisos") {
                        if (estadia.texto("tipo") == "mensalista" || estadia.texto("contrato_id") != null) add(JsonPrimitive("MENSALISTA"))
                    }
                }
            },
        )
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/veiculos/{placa}") {
        unidade()
        val placa = placaDaRota()
        val veiculo = armazem.ler {
            linhas("veiculos").filter { it.texto("placa_normalizada") == placa && it.texto("deleted_at") == null }
                .maxByOrNull { it.texto("updated_at") ?: it.texto("created_at").orEmpty() }
        } ?: recusar(HttpStatusCode.NotFound, "veiculo_desconhecido")
        call.responderJson(
            buildJsonObject {
                put("marca", veiculo.texto("marca"))
                put("modelo", veiculo.texto("modelo"))
                put("cor", veiculo.texto("cor"))
                put("categoria_veiculo_id", veiculo.texto("categoria_veiculo_id"))
            },
        )
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/veiculos/{placa}/historico") {
        val unidadeId = unidade().texto("id")!!
        val placa = placaDaRota()
        val (de, ate) = periodo()
        val (pagina, porPagina) = paginacao()
        val itens = armazem.ler {
            linhas("estadias")
                .filter {
                    it.texto("unidade_id") == unidadeId && it.texto("placa_normalizada") == placa &&
                        instante(it.texto("entrada_em"))?.let { e -> !e.isBefore(de) && e.isBefore(ate) } == true
                }
                .sortedByDescending { it.texto("entrada_em") }
                .map { estadia ->
                    buildJsonObject {
                        put("id", estadia.texto("id"))
                        put("entrada_em", estadia.texto("entrada_em"))
                        put("numero_ticket", estadia.texto("numero_ticket"))
                        put("permanencia_minutos", permanencia(estadia))
                        put("valor_total", cobrancaDoRecibo(this@ler, estadia.texto("id")!!)?.texto("valor_total"))
                        put("operador_entrada_nome", nomeDoUsuario(estadia.texto("operador_entrada_id")))
                        put("operador_saida_nome", nomeDoUsuario(estadia.texto("operador_saida_id")))
                    }
                }
        }
        responderPagina(itens, pagina, porPagina)
    }

    api(servidor, HttpMethod.Get, "/v1/unidades/{u}/saidas") {
        val unidadeId = unidade().texto("id")!!
        val (de, ate) = periodo()
        val (pagina, porPagina) = paginacao()
        val placa = consulta("placa")?.let(::normalizarPlaca)
        val itens = armazem.ler {
            linhas("estadias")
                .filter {
                    it.texto("unidade_id") == unidadeId && it.texto("status") in setOf("encerrada", "evadida") &&
                        (placa == null || it.texto("placa_normalizada")?.contains(placa) == true) &&
                        instante(it.texto("saida_em"))?.let { s -> !s.isBefore(de) && s.isBefore(ate) } == true
                }
                .sortedByDescending { it.texto("saida_em") }
                .map { estadia -> itemDaSaida(this, estadia) }
        }
        responderPagina(itens, pagina, porPagina)
    }
}

/** Dinheiro no formato da API: `^-?\d+\.\d{2}$`. */
internal val DINHEIRO = Regex("""-?\d+\.\d{2}""")

/** O caixa da unidade aberto no modo pedido. */
private fun caixaDaUnidade(estado: Estado, unidadeId: String, treinamento: Long): JsonObject? =
    estado.linhas("caixas").firstOrNull {
        it.texto("unidade_id") == unidadeId && it.inteiro("da_unidade") == 1L && it.texto("status") == "aberto" &&
            (it.inteiro("treinamento") ?: 0L) == treinamento
    }

/** A estadia `{e}` da rota, desta unidade; senão 404 estadia_desconhecida. */
internal fun Chamada.estadiaDaUnidade(unidadeId: String): JsonObject =
    armazem.ler { linha("estadias", parametro("e")) }?.takeIf { it.texto("unidade_id") == unidadeId }
        ?: recusar(HttpStatusCode.NotFound, "estadia_desconhecida")

/** A cobrança paga ou isenta mais recente da estadia (a que o recibo mostra). */
internal fun cobrancaDoRecibo(estado: Estado, estadiaId: String): JsonObject? =
    estado.linhas("cobrancas")
        .filter { it.texto("estadia_id") == estadiaId && it.texto("status") in setOf("paga", "isenta") }
        .maxByOrNull { it.texto("calculada_em").orEmpty() }

private fun veiculoDe(veiculo: JsonObject?): JsonElement =
    if (veiculo == null) {
        JsonNull
    } else {
        buildJsonObject {
            put("marca", veiculo.texto("marca"))
            put("modelo", veiculo.texto("modelo"))
            put("cor", veiculo.texto("cor"))
        }
    }

/** As linhas de serviço do detalhamento da cobrança (`"linha":"servico"`). */
private fun servicosDoDetalhamento(detalhamento: String?): List<JsonObject> =
    runCatching {
        (kotlinx.serialization.json.Json.parseToJsonElement(detalhamento ?: "[]") as JsonArray)
            .mapNotNull { it as? JsonObject }
            .filter { it.texto("linha") == "servico" }
    }.getOrDefault(emptyList())

internal fun normalizarPlaca(placa: String): String = placa.uppercase().filter { it.isLetterOrDigit() }

private fun Chamada.placaDaRota(): String =
    normalizarPlaca(parametro("placa")).takeIf { it.length in 5..8 } ?: recusar(HttpStatusCode.BadRequest, "placa_invalida")

private fun Chamada.periodo(): Pair<java.time.Instant, java.time.Instant> {
    val de = instante(consulta("de"))
    val ate = instante(consulta("ate"))
    if (de == null || ate == null || !de.isBefore(ate) || Duration.between(de, ate).toDays() > 31) {
        recusar(HttpStatusCode.BadRequest, "periodo_invalido")
    }
    return de to ate
}

private fun Chamada.paginacao(): Pair<Int, Int> {
    val pagina = consulta("pagina")?.toIntOrNull() ?: 1
    val porPagina = consulta("por_pagina")?.toIntOrNull() ?: 50
    if (pagina < 1 || porPagina !in 1..MAXIMO_POR_PAGINA) recusar(HttpStatusCode.BadRequest, "pagina_invalida")
    return pagina to porPagina
}

private suspend fun Chamada.responderPagina(itens: List<JsonObject>, pagina: Int, porPagina: Int) {
    call.responderJson(
        buildJsonObject {
            put("itens", JsonArray(itens.drop((pagina - 1) * porPagina).take(porPagina)))
            put("total", itens.size)
        },
    )
}

/** Minutos entre a entrada e a saída; null sem saída. */
private fun permanencia(estadia: JsonObject): Int? {
    val entrada = instante(estadia.texto("entrada_em")) ?: return null
    val saida = instante(estadia.texto("saida_em")) ?: return null
    return ((Duration.between(entrada, saida).toSeconds() + 59) / 60).toInt()
}

private fun itemDaSaida(estado: Estado, estadia: JsonObject): JsonObject {
    val id = estadia.texto("id")!!
    val cobrancas = estado.linhas("cobrancas").filter { it.texto("estadia_id") == id }
    val meios = estado.linhas("pagamentos")
        .filter { p -> p.texto("status") == "aprovado" && cobrancas.any { it.texto("id") == p.texto("cobranca_id") } }
        .mapNotNull { it.texto("meio") }.distinct()
    val veiculo = estado.linha("veiculos", estadia.texto("veiculo_id"))
    return buildJsonObject {
        put("id", id)
        put("placa", estadia.texto("placa"))
        put("numero_ticket", estadia.texto("numero_ticket"))
        put("status", estadia.texto("status"))
        put("entrada_em", estadia.texto("entrada_em"))
        put("saida_em", estadia.texto("saida_em"))
        put("permanencia_minutos", permanencia(estadia))
        put("valor_total", cobrancaDoRecibo(estado, id)?.texto("valor_total"))
        putJsonArray("meios_pagamento") { meios.forEach { add(JsonPrimitive(it)) } }
        put("vaga_codigo", estado.linha("vagas", estadia.texto("vaga_id"))?.texto("codigo"))
        put("veiculo_marca", veiculo?.texto("marca"))
        put("veiculo_modelo", veiculo?.texto("modelo"))
        put("veiculo_cor", veiculo?.texto("cor"))
        put("operador_entrada_nome", estado.nomeDoUsuario(estadia.texto("operador_entrada_id")))
        put("operador_saida_nome", estado.nomeDoUsuario(estadia.texto("operador_saida_id")))
        put("baixa_na_entrada", estadia.texto("contrato_id") != null && cobrancas.any { it.texto("status") == "isenta" })
    }
}

/** CPF com os dois dígitos verificadores certos (e não todo repetido). */
internal fun cpfValido(cpf: String): Boolean {
    if (cpf.length != 11 || cpf.toSet().size == 1) return false
    val d = cpf.map { it - '0' }
    fun digito(n: Int): Int = (11 - (0 until n).sumOf { d[it] * (n + 1 - it) } % 11).let { if (it >= 10) 0 else it }
    return digito(9) == d[9] && digito(10) == d[10]
}

/** CNPJ com os dois dígitos verificadores certos (e não todo repetido). */
internal fun cnpjValido(cnpj: String): Boolean {
    if (cnpj.length != 14 || cnpj.toSet().size == 1) return false
    val d = cnpj.map { it - '0' }
    val pesos1 = listOf(5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2)
    val pesos2 = listOf(6) + pesos1
    fun digito(pesos: List<Int>): Int = (pesos.indices.sumOf { d[it] * pesos[it] } % 11).let { if (it < 2) 0 else 11 - it }
    return digito(pesos1) == d[12] && digito(pesos2) == d[13]
}
