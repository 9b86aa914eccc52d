/*
 * Converts ticket documents to a versioned JSON object and parses such JSON back, validating
 * strictly on read. paraJson walks documento.blocos() and emJson emits one object per block, keyed
 * by a tipo string, adding a plain-text texto to several composite kinds. deJson checks size,
 * version, description and block count, then passes each block through blocoOuSemFaixa, bloco and
 * the strict readers at the end of the object. Read failures surface as IllegalArgumentException
 * and become a null result, so one bad field rejects the whole document, while unknown block kinds
 * turn into text or are dropped.
 */
package com.normetra.ticket

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Transforma um [DocumentoImpresso] em JSON e o lê de volta.
 */
object DocumentoEmJson {

    /** Versão do formato gravada por [paraJson]. */
    const val VERSAO = 1

    /** Número máximo de blocos em um documento. */
    const val MAXIMO_DE_BLOCOS = 200

    /** Tamanho máximo da descrição. */
    const val MAXIMO_DA_DESCRICAO = 200

    /** Tamanho máximo de cada campo de texto. */
    const val MAXIMO_DO_TEXTO = 2_000

    /** Tamanho máximo do JSON de entrada. */
    const val MAXIMO_EM_BYTES = 32 * 1024

    /** Serializa o documento. */
    fun paraJson(documento: DocumentoImpresso): String = buildJsonObject {
        // The version is written as a JSON number; deJson reads it through inteiro, which rejects
        // a quoted value, and accepts any value of 1 or more.
        put("versao", VERSAO)
        // No length or count limit is checked while writing; deJson applies MAXIMO_DA_DESCRICAO,
        // MAXIMO_DE_BLOCOS and MAXIMO_DO_TEXTO, so output outside them does not read back.
        put("descricao", documento.descricao)
        putJsonArray("blocos") {
            documento.blocos().forEach { add(emJson(it)) }
        }
    }.toString()

    /**
     * Lê um documento, ou devolve `null` quando a entrada é inválida ou grande demais.
     *
     * Blocos de tipo desconhecido sem texto aproveitável são ignorados.
     */
    fun deJson(texto: String): DocumentoGenerico? {
        // The limit counts UTF-8 bytes, not characters, and is checked before parsing: 20,000 'ç'
        // characters take 40,000 bytes, which exceeds 32,768, so the result is null.
        if (texto.encodeToByteArray().size > MAXIMO_EM_BYTES) return null
        // kotlinx.serialization reports parse errors as SerializationException, a subclass of
        // IllegalArgumentException, so they reach the same catch as failed require and
        // requireNotNull calls and failed jsonObject or jsonArray casts.
        return try {
            val raiz = Json.parseToJsonElement(texto).jsonObject
            // Only a lower bound is checked; a document marked with a version above VERSAO is read
            // with the same rules.
            require(inteiro(raiz, "versao") >= 1L)
            val descricao = texto(raiz, "descricao")
            // The description must hold at least one non-whitespace character and at most 200
            // characters; texto has already required it to be a string.
            require(descricao.isNotBlank() && descricao.length <= MAXIMO_DA_DESCRICAO)

            val blocos = obrigatorio(raiz, "blocos").jsonArray
            // The count comes from the raw array, before unknown blocks are dropped, so a
            // 201-element array fails even if most entries would be skipped.
            require(blocos.size in 1..MAXIMO_DE_BLOCOS)
            // Each element must be a JSON object; a bare string or number in the array throws and
            // rejects the document instead of being skipped.
            val lidos = blocos.mapNotNull { elemento ->
                blocoOuSemFaixa(elemento.jsonObject)
            }
            // If every block was dropped, for example three objects with tipo 'x' and no texto,
            // rotulo or valor, the document is rejected.
            require(lidos.isNotEmpty())
            DocumentoGenerico(descricao, lidos)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    /**
     * Lê um bloco verificando a marcação `sem_faixa` em volta.
     */
    private fun blocoOuSemFaixa(objeto: JsonObject): BlocoDoTicket? {
        // The sem_faixa flag is examined only after the block is recognized, so a malformed flag
        // on a dropped block does not fail the read. On a kept block, including one rebuilt by
        // desconhecido, the flag wraps the result in SemFaixa.
        val bloco = bloco(objeto) ?: return null
        return if (semFaixa(objeto)) BlocoDoTicket.SemFaixa(bloco) else bloco
    }

    /** Se a marcação pedindo para imprimir sem faixa está presente. Aceita só booleano nativo. */
    private fun semFaixa(objeto: JsonObject): Boolean = booleano(objeto, "sem_faixa")

    private fun booleano(objeto: JsonObject, nome: String): Boolean {
        // A missing key reads as false, which matches emJson writing negrito, sem_titulo and
        // sem_faixa only when they are true.
        val elemento = objeto[nome] ?: return false
        val primitivo = elemento.jsonPrimitive
        // A quoted "true" is rejected here. A JSON null or a number fails because booleanOrNull
        // returns null, and an object or array fails in jsonPrimitive.
        require(!primitivo.isString)
        return requireNotNull(primitivo.booleanOrNull)
    }

    private fun tabela(objeto: JsonObject): BlocoDoTicket.Tabela {
        // colunas is required but may be an empty array; each entry goes through coluna.
        val colunas = obrigatorio(objeto, "colunas").jsonArray
            .map { coluna(it.jsonObject) }
        // linhas is optional and defaults to no rows; each row must be an array of strings, each
        // within MAXIMO_DO_TEXTO.
        val linhas = (objeto["linhas"]?.jsonArray ?: emptyList())
            .map { linha -> linha.jsonArray.map { texto(it.jsonPrimitive) } }
        return BlocoDoTicket.Tabela(colunas, linhas, semTitulo = booleano(objeto, "sem_titulo"))
    }

    private fun coluna(objeto: JsonObject): ColunaDaTabela {
        // A missing alinhar, or a name matching no AlinhamentoDaColuna entry, falls back to
        // ESQUERDA, the value the writer omits; a non-string value still throws through
        // textoOpcional.
        val alinhamento = textoOpcional(objeto, "alinhar")
            ?.let { salvo ->
                AlinhamentoDaColuna.entries.firstOrNull { it.nome == salvo }
            } ?: AlinhamentoDaColuna.ESQUERDA
        return ColunaDaTabela(
            titulo = texto(objeto, "titulo"),
            alinhar = alinhamento,
            negrito = booleano(objeto, "negrito"),
        )
    }

    /**
     * tipo is required and must be a string. For known kinds the texto summaries that emJson adds
     * to tabela, par, faixa, partes and assinatura are not read back; only the structured fields
     * are used.
     */
    private fun bloco(objeto: JsonObject): BlocoDoTicket? = when (texto(objeto, "tipo")) {
        "titulo" -> BlocoDoTicket.Titulo(texto(objeto, "texto"))
        "subtitulo" -> BlocoDoTicket.Subtitulo(texto(objeto, "texto"))
        "campo" -> BlocoDoTicket.Campo(
            rotulo = texto(objeto, "rotulo"),
            valor = texto(objeto, "valor"),
            negrito = booleano(objeto, "negrito"),
        )
        "par" -> BlocoDoTicket.Par(
            texto(objeto, "rotulo"),
            texto(objeto, "valor"),
            texto(objeto, "rotulo2"),
            texto(objeto, "valor2"),
        )
        "tabela" -> tabela(objeto)
        "codigo_em_destaque" ->
            BlocoDoTicket.CodigoEmDestaque(texto(objeto, "rotulo"), texto(objeto, "valor"))
        "valor_em_linha" ->
            BlocoDoTicket.ValorEmLinha(texto(objeto, "rotulo"), texto(objeto, "valor"))
        "partes" -> BlocoDoTicket.Partes(textos(objeto, "partes"))
        "codigo" -> BlocoDoTicket.Codigo(texto(objeto, "rotulo"), texto(objeto, "valor"))
        "assinatura" -> BlocoDoTicket.Assinatura(texto(objeto, "rotulo"))
        "aviso" -> BlocoDoTicket.Aviso(texto(objeto, "texto"))
        "destaque" -> BlocoDoTicket.Destaque(texto(objeto, "texto"))
        "qr" -> BlocoDoTicket.Qr(texto(objeto, "conteudo"))
        "codigo_de_barras" -> BlocoDoTicket.CodigoDeBarras(texto(objeto, "conteudo"))
        "faixa_do_qr" -> BlocoDoTicket.FaixaDoQr(
            conteudo = texto(objeto, "conteudo"),
            linhas = linhasDaFaixa(objeto),
        )
        "faixa" -> BlocoDoTicket.Faixa(
            invertido = texto(objeto, "invertido"),
            aviso = texto(objeto, "aviso"),
        )
        "rodape" -> BlocoDoTicket.Rodape(texto(objeto, "texto"))
        "texto" -> BlocoDoTicket.Texto(texto(objeto, "texto"))
        "separador" -> BlocoDoTicket.Separador
        else -> desconhecido(objeto)
    }

    /**
     * Lê um tipo desconhecido sem derrubar o documento inteiro.
     *
     * Um `texto` vira um bloco de texto; `rotulo` e `valor` viram um campo. Sem nada disso,
     * o bloco é ignorado.
     */
    private fun desconhecido(objeto: JsonObject): BlocoDoTicket? {
        // texto wins over rotulo and valor, so an object carrying all three becomes a Texto block.
        // Each key that is present must still be a string within MAXIMO_DO_TEXTO, or the whole
        // document fails.
        val texto = textoOpcional(objeto, "texto")
        val rotulo = textoOpcional(objeto, "rotulo")
        val valor = textoOpcional(objeto, "valor")
        return when {
            texto != null -> BlocoDoTicket.Texto(texto)
            rotulo != null && valor != null -> BlocoDoTicket.Campo(rotulo, valor)
            else -> null
        }
    }

    /**
     * Each branch writes tipo plus the keys that bloco reads for that kind; the extra texto on
     * composite kinds is what desconhecido would fall back to under an unrecognized tipo.
     */
    private fun emJson(bloco: BlocoDoTicket): JsonObject = buildJsonObject {
        when (bloco) {
            is BlocoDoTicket.Titulo -> comTexto("titulo", bloco.texto)
            is BlocoDoTicket.Subtitulo -> comTexto("subtitulo", bloco.texto)
            is BlocoDoTicket.Campo -> {
                comRotulo("campo", bloco.rotulo, bloco.valor)
                if (bloco.negrito) put("negrito", true)
            }
            is BlocoDoTicket.Par -> par(bloco)
            is BlocoDoTicket.Tabela -> tabela(bloco)
            is BlocoDoTicket.CodigoEmDestaque -> comRotulo("codigo_em_destaque", bloco.rotulo, bloco.valor)
            is BlocoDoTicket.ValorEmLinha -> comRotulo("valor_em_linha", bloco.rotulo, bloco.valor)
            is BlocoDoTicket.Partes -> partes(bloco)
            is BlocoDoTicket.Codigo -> comRotulo("codigo", bloco.rotulo, bloco.valor)
            is BlocoDoTicket.Assinatura -> {
                put("tipo", "assinatura")
                put("rotulo", bloco.rotulo)
                // texto is only a readable form: rotulo 'Cliente' gives '____ Cliente'. bloco
                // rebuilds Assinatura from rotulo alone.
                put("texto", "____ " + bloco.rotulo)
            }
            is BlocoDoTicket.Aviso -> comTexto("aviso", bloco.texto)
            is BlocoDoTicket.Destaque -> comTexto("destaque", bloco.texto)
            is BlocoDoTicket.Qr -> comConteudo("qr", bloco.conteudo)
            is BlocoDoTicket.CodigoDeBarras -> comConteudo("codigo_de_barras", bloco.conteudo)
            is BlocoDoTicket.FaixaDoQr -> faixaDoQr(bloco)
            is BlocoDoTicket.Faixa -> faixa(bloco)
            is BlocoDoTicket.Rodape -> comTexto("rodape", bloco.texto)
            is BlocoDoTicket.Texto -> comTexto("texto", bloco.texto)
            BlocoDoTicket.Separador -> put("tipo", "separador")
            is BlocoDoTicket.SemFaixa -> {
                // The inner block's fields are copied into this object and sem_faixa is placed
                // beside them, so the wrapper adds no nesting; blocoOuSemFaixa reverses this on
                // read.
                emJson(bloco.bloco).forEach { (chave, valor) -> put(chave, valor) }
                put("sem_faixa", true)
            }
        }
    }

    private fun JsonObjectBuilder.faixaDoQr(faixa: BlocoDoTicket.FaixaDoQr) {
        comConteudo("faixa_do_qr", faixa.conteudo)
        putJsonArray("linhas") {
            faixa.linhas.forEach { linha ->
                add(buildJsonObject {
                    put("texto", linha.texto)
                    // The style is stored by its nome; linhasDaFaixa maps an unrecognized name to
                    // LINHA.
                    put("estilo", linha.estilo.nome)
                })
            }
        }
    }

    private fun linhasDaFaixa(objeto: JsonObject): List<LinhaDaFaixa> {
        // linhas is required and each entry needs both estilo and texto as strings; an empty list
        // is rejected after mapping.
        val linhas = obrigatorio(objeto, "linhas").jsonArray.map { elemento ->
            val obj = elemento.jsonObject
            val nome = texto(obj, "estilo")
            val conteudo = texto(obj, "texto")
            val estilo = EstiloDaFaixa.entries.firstOrNull {
                it.nome == nome
            } ?: EstiloDaFaixa.LINHA
            LinhaDaFaixa(conteudo, estilo)
        }
        require(linhas.isNotEmpty())
        return linhas
    }

    private fun JsonObjectBuilder.tabela(tabela: BlocoDoTicket.Tabela) {
        put("tipo", "tabela")
        putJsonArray("colunas") {
            tabela.colunas.forEach { coluna ->
                add(buildJsonObject {
                    put("titulo", coluna.titulo)
                    // ESQUERDA is left out because coluna uses it as the default when alinhar is
                    // absent.
                    if (coluna.alinhar != AlinhamentoDaColuna.ESQUERDA) {
                        put("alinhar", coluna.alinhar.nome)
                    }
                    if (coluna.negrito) put("negrito", true)
                })
            }
        }
        putJsonArray("linhas") {
            tabela.linhas.forEach { linha ->
                add(JsonArray(linha.map { JsonPrimitive(it) }))
            }
        }
        if (tabela.semTitulo) put("sem_titulo", true)
        // Versão em texto corrido da tabela, com o título das colunas na primeira linha.
        val todas = (if (tabela.semTitulo) emptyList() else listOf(tabela.colunas.map { it.titulo })) +
            tabela.linhas
        // For columns Item and Qtd and one row Café, 2 this gives 'Item · Qtd' and 'Café · 2' on
        // two lines; with semTitulo the header line is omitted.
        put("texto", todas.joinToString("\n") { it.joinToString(" · ") })
    }

    private fun JsonObjectBuilder.par(par: BlocoDoTicket.Par) {
        comRotulo("par", par.rotulo, par.valor)
        put("rotulo2", par.rotulo2)
        put("valor2", par.valor2)
        // The two halves are joined with two spaces: rotulo 'Peso', valor '2 kg', rotulo2 'Lote'
        // and valor2 'A1' give 'Peso 2 kg  Lote A1'.
        put("texto", "${par.rotulo} ${par.valor}  ${par.rotulo2} ${par.valor2}")
    }

    private fun JsonObjectBuilder.faixa(faixa: BlocoDoTicket.Faixa) {
        put("tipo", "faixa")
        put("invertido", faixa.invertido)
        put("aviso", faixa.aviso)
        // Versão em texto corrido da faixa.
        put("texto", "${faixa.invertido} · ${faixa.aviso}")
    }

    private fun JsonObjectBuilder.partes(partes: BlocoDoTicket.Partes) {
        put("tipo", "partes")
        putJsonArray("partes") {
            // Parts keep their order; on read, textos requires a non-empty array of strings.
            partes.partes.forEach { add(JsonPrimitive(it)) }
        }
        // Versão em texto corrido das partes.
        put("texto", partes.partes.joinToString(" · "))
    }

    // Helpers que emitem um bloco com tipo e os campos textuais.

    private fun JsonObjectBuilder.comTexto(tipo: String, texto: String) {
        put("tipo", tipo)
        put("texto", texto)
    }

    private fun JsonObjectBuilder.comRotulo(tipo: String, rotulo: String, valor: String) {
        put("tipo", tipo)
        put("rotulo", rotulo)
        put("valor", valor)
    }

    private fun JsonObjectBuilder.comConteudo(tipo: String, conteudo: String) {
        put("tipo", tipo)
        put("conteudo", conteudo)
    }

    // Leitores estritos

    private fun obrigatorio(objeto: JsonObject, nome: String): JsonElement =
        requireNotNull(objeto[nome])

    private fun inteiro(objeto: JsonObject, nome: String): Long {
        // A quoted "1" is rejected by the isString check, and a number that is not an integer,
        // such as 1.5, fails inside long with an IllegalArgumentException subtype.
        val primitivo = obrigatorio(objeto, nome).jsonPrimitive
        require(!primitivo.isString)
        return primitivo.long
    }

    private fun texto(objeto: JsonObject, nome: String): String =
        texto(obrigatorio(objeto, nome).jsonPrimitive)

    private fun textos(objeto: JsonObject, nome: String): List<String> {
        val lidos = obrigatorio(objeto, nome).jsonArray.map { texto(it.jsonPrimitive) }
        // An empty array is rejected, so a Partes block read from JSON has at least one part.
        require(lidos.isNotEmpty())
        return lidos
    }

    /**
     * Unlike texto, a missing key gives null, but a present value that is not a string still
     * throws.
     */
    private fun textoOpcional(objeto: JsonObject, nome: String): String? =
        objeto[nome]?.let { texto(it.jsonPrimitive) }

    private fun texto(valor: JsonPrimitive): String {
        // Only JSON strings pass, with length counted in UTF-16 characters up to 2,000; an empty
        // string is accepted here, and only descricao adds a non-blank check.
        require(valor.isString && valor.content.length <= MAXIMO_DO_TEXTO)
        return valor.content
    }
}
