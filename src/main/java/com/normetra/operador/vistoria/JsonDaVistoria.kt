/*
 * Converts saved inspections and saved releases to and from JSON text by hand, building each
 * object field by field with kotlinx.serialization's JSON tree builders. Writing puts JSON null
 * wherever a nullable value is absent. Reading goes through ler, which parses the text and hands
 * the root object to a builder. Parse errors, wrong element kinds and missing required keys come
 * back as a null result instead of an exception. The reader helpers differ in whether a key must
 * exist and whether JSON null is accepted.
 */
package com.normetra.operador.vistoria

import com.normetra.dados.Timestamptz
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Conversão manual entre vistoria guardada e texto JSON. */
object JsonDaVistoria {
    /** Converte uma vistoria guardada para texto JSON. */
    fun paraTexto(vistoria: VistoriaGuardada): String = json(vistoria).toString()

    /** Converte texto JSON para vistoria guardada, quando o conteúdo é válido. */
    fun deTexto(texto: String): VistoriaGuardada? = ler(texto, ::vistoria)

    /** Converte uma liberação guardada para texto JSON. */
    fun liberacaoParaTexto(liberacao: LiberacaoGuardada): String = buildJsonObject {
        put("liberacao_id", liberacao.liberacaoId)
        put("estadia_id", liberacao.estadiaId)
        put("unidade_id", liberacao.unidadeId)
        put("aparelho_id", liberacao.aparelhoId)
        put("placa", liberacao.placa)
        // Documents are stored by their valor string; liberacaoDeTexto maps them back through
        // DocumentoFotografado.doValor into a set, so duplicates in the text collapse.
        putJsonArray("conferidas") { liberacao.conferidas.forEach { add(JsonPrimitive(it.valor)) } }
        put("nao_enviada", liberacao.naoEnviada)
    }.toString()

    /** Converte texto JSON para liberação guardada, quando válido. */
    fun liberacaoDeTexto(texto: String): LiberacaoGuardada? = ler(texto) { json ->
        LiberacaoGuardada(
            liberacaoId = json.texto("liberacao_id"),
            estadiaId = json.texto("estadia_id"),
            unidadeId = json.texto("unidade_id"),
            aparelhoId = json.texto("aparelho_id"),
            placa = json.textoOuNulo("placa"),
            conferidas = json.getValue("conferidas").jsonArray
                .map { DocumentoFotografado.doValor(it.jsonPrimitive.content) }.toSet(),
            naoEnviada = json.textoOuNulo("nao_enviada"),
        )
    }

    /**
     * IllegalArgumentException covers malformed JSON, a root or element of the wrong kind, failed
     * requireNotNull checks and NumberFormatException from toInt. NoSuchElementException comes
     * from getValue on a missing key; any other exception reaches the caller.
     */
    private fun <T> ler(texto: String, montar: (JsonObject) -> T): T? = try {
        montar(Json.parseToJsonElement(texto).jsonObject)
    } catch (_: IllegalArgumentException) {
        null
    } catch (_: NoSuchElementException) {
        null
    }

    private fun json(vistoria: VistoriaGuardada) = buildJsonObject {
        put("estadia_id", vistoria.estadiaId)
        put("unidade_id", vistoria.unidadeId)
        put("aparelho_id", vistoria.aparelhoId)
        put("placa", vistoria.placa)
        putJsonArray("avarias") {
            vistoria.avarias.forEach { addJsonObject { put("peca", it.area.valor); put("tipo", it.tipo.valor) } }
        }
        putJsonArray("fotos") {
            vistoria.fotos.forEach { addJsonObject { put("posicao", it.posicao.valor); put("capturada_em", Timestamptz.escrever(it.capturadaEm)) } }
        }
        put("vistoria_id", vistoria.progresso.vistoriaId)
        put("abertura_incerta", vistoria.progresso.aberturaIncerta)
        putJsonArray("registradas") { vistoria.progresso.registradas.forEach { add(JsonPrimitive(it.valor)) } }
        // The concluida and posicoes_faltantes keys are written together, and only when a
        // conclusion exists.
        vistoria.progresso.conclusao?.let { c ->
            put("concluida", c.concluida)
            putJsonArray("posicoes_faltantes") { c.posicoesFaltantes.forEach { add(JsonPrimitive(it)) } }
        }
        put("nao_enviada", vistoria.naoEnviada)
        put("quilometragem", vistoria.dados.quilometragem)
        // Fuel is stored as its count of eighths, e.g. 4, and rebuilt with
        // NivelDeCombustivel.dosOitavos; a missing level is written as JSON null.
        put("combustivel_nivel", vistoria.dados.combustivel?.oitavos)
        put("objetos_declarados", vistoria.dados.objetosDeclarados)
        put("observacao", vistoria.dados.observacao)
        put("momento", vistoria.momento.valor)
        put("ocorrencia", vistoria.ocorrencia)
    }

    /**
     * Keys read through texto, textoOuNulo, lista or getValue are required, so a missing one makes
     * deTexto return null. The dados fields, momento and ocorrencia go through opcional and may be
     * absent; a text with no momento, or a null one, reads as MomentoDaVistoria.ENTRADA.
     */
    private fun vistoria(json: JsonObject) = VistoriaGuardada(
        estadiaId = json.texto("estadia_id"),
        unidadeId = json.texto("unidade_id"),
        aparelhoId = json.texto("aparelho_id"),
        placa = json.textoOuNulo("placa"),
        avarias = json.lista("avarias").map { Avaria(PosicaoDaFoto(it.texto("peca")), TipoDeAvaria.doValor(it.texto("tipo"))) },
        fotos = json.lista("fotos").map { FotoGuardada(PosicaoDaFoto(it.texto("posicao")), requireNotNull(Timestamptz.ler(it.texto("capturada_em")))) },
        progresso = ProgressoDoEnvio(
            vistoriaId = json.textoOuNulo("vistoria_id"),
            aberturaIncerta = requireNotNull(json.getValue("abertura_incerta").jsonPrimitive.booleanOrNull),
            registradas = json.getValue("registradas").jsonArray.map { PosicaoDaFoto(it.jsonPrimitive.content) }.toSet(),
            conclusao = conclusao(json),
        ),
        naoEnviada = json.textoOuNulo("nao_enviada"),
        dados = DadosDaVistoria(
            quilometragem = json.opcional("quilometragem")?.toInt(),
            combustivel = json.opcional("combustivel_nivel")?.let { NivelDeCombustivel.dosOitavos(it.toInt()) },
            objetosDeclarados = json.opcional("objetos_declarados"),
            observacao = json.opcional("observacao"),
        ),
        momento = MomentoDaVistoria.doValor(json.opcional("momento") ?: MomentoDaVistoria.ENTRADA.valor),
        ocorrencia = json.opcional("ocorrencia"),
    )

    /**
     * Returns null when concluida is absent. If it is present but null or not a boolean,
     * requireNotNull rejects the whole text, and posicoes_faltantes becomes required.
     */
    private fun conclusao(json: JsonObject) = json["concluida"]?.let { concluida ->
        ConclusaoDaVistoria(
            concluida = requireNotNull(concluida.jsonPrimitive.booleanOrNull),
            posicoesFaltantes = json.getValue("posicoes_faltantes").jsonArray.map { it.jsonPrimitive.content },
        )
    }

    /**
     * Accepts both a missing key and a JSON null value, returning null for either.
     */
    private fun JsonObject.opcional(nome: String): String? = get(nome)?.jsonPrimitive?.contentOrNull

    private fun JsonObject.lista(nome: String): List<JsonObject> = getValue(nome).jsonArray.map { it.jsonObject }

    /**
     * The key must exist; a number such as 12 comes back as the text "12".
     */
    private fun JsonObject.texto(nome: String): String = getValue(nome).jsonPrimitive.content

    /**
     * The key must exist, but a JSON null value gives null, matching how put writes an absent
     * nullable string.
     */
    private fun JsonObject.textoOuNulo(nome: String): String? = getValue(nome).jsonPrimitive.contentOrNull
}
