/*
 * Keeps the last network brand as JSON in preferences under a single key, and each logo as a PNG
 * file named after its URL. `gravar` replaces the saved brand, then deletes every stored file not
 * derived from one of that brand's `urls`. `logo` and `guardarLogo` reach the files through the
 * same naming as that cleanup. `ultima` reads the JSON back.
 */
package com.normetra.operador.marca

import com.normetra.auth.MarcaDaRede
import com.normetra.cripto.Cripto
import com.normetra.operador.armazenamento.GuardaDeArquivos
import com.normetra.operador.armazenamento.Preferencias
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.text.encodeToByteArray
import kotlin.text.toHexString

private const val CHAVE_DA_MARCA = "marca_da_rede"
private const val EXTENSAO_DO_LOGO = ".png"

/** Guarda a última marca da rede e os logos dela. */
class LogosGuardados(
    private val preferencias: Preferencias,
    private val arquivos: GuardaDeArquivos,
) {
    fun ultima(): MarcaGuardada? {
        val texto = preferencias.ler(CHAVE_DA_MARCA) ?: return null
        // A missing or unparsable entry yields null, and so does a `getValue` that throws on a
        // required key.
        return runCatching { deJson(Json.parseToJsonElement(texto).jsonObject) }.getOrNull()
    }

    fun gravar(guardada: MarcaGuardada) {
        preferencias.gravar(CHAVE_DA_MARCA, paraJson(guardada).toString())
        val daMarca = guardada.marca.urls.map(::arquivoDo).toSet()
        // The file names are compared after hashing, so a logo stays only if its URL is still in
        // `urls`.
        arquivos.nomes().filterNot(daMarca::contains).forEach(arquivos::apagar)
    }

    fun logo(url: String): ByteArray? = arquivos.ler(arquivoDo(url))

    fun guardarLogo(
        url: String,
        png: ByteArray,
    ) = arquivos.guardar(arquivoDo(url), png)

    /** Nome do arquivo: o sha1 da url em hexadecimal, com a extensão do logo. */
    @OptIn(ExperimentalStdlibApi::class)
    private fun arquivoDo(url: String): String = "${Cripto.sha1(url.encodeToByteArray()).toHexString()}$EXTENSAO_DO_LOGO"

    /**
     * Nullable fields are written as JSON null, which `deJson` turns back into null through
     * `contentOrNull`.
     */
    private fun paraJson(guardada: MarcaGuardada) =
        buildJsonObject {
            put("slug", guardada.slug)
            put("nome", guardada.nome)
            put("logo_claro", guardada.marca.logoClaro)
            put("logo_escuro", guardada.marca.logoEscuro)
            put("cor_primaria", guardada.marca.corPrimaria)
            put("cor_secundaria", guardada.marca.corSecundaria)
        }

    /**
     * The keys `slug`, `nome` and both logo keys must be present, or `getValue` throws. The colour
     * keys may be left out.
     */
    private fun deJson(json: JsonObject): MarcaGuardada =
        MarcaGuardada(
            slug = json.getValue("slug").jsonPrimitive.content,
            nome = json.getValue("nome").jsonPrimitive.content,
            marca =
                MarcaDaRede(
                    logoClaro = json.getValue("logo_claro").jsonPrimitive.contentOrNull,
                    logoEscuro = json.getValue("logo_escuro").jsonPrimitive.contentOrNull,
                    // Cor ausente no JSON é lida como nula.
                    corPrimaria = json["cor_primaria"].textoOuNulo(),
                    corSecundaria = json["cor_secundaria"].textoOuNulo(),
                ),
        )

    /**
     * A missing element is swapped for `JsonNull`, whose `contentOrNull` is null.
     */
    private fun JsonElement?.textoOuNulo(): String? = (this ?: JsonNull).jsonPrimitive.contentOrNull
}
