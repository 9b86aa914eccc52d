package com.normetra.windows.versao

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * O manifesto publicado, lido e conferido. Uma assinatura que não confere ou qualquer campo
 * ou comando fora do formato esperado recusa o manifesto inteiro.
 */
object LeituraDoManifesto {
    fun ler(baixado: ManifestoBaixado, chave: ChaveDasVersoes): VersaoPublicada {
        // The signature is checked on the raw bytes before any parsing, so content that fails it
        // is never decoded.
        if (!chave.confere(baixado.dados, baixado.assinatura)) {
            throw ManifestoRecusado("A assinatura da versão publicada não confere.")
        }
        val manifesto = ManifestoDaVersao.de(baixado.dados.decodeToString())
            ?: throw ManifestoRecusado("A versão publicada está fora do formato.")
        val versao = Versao.ler(manifesto.versao)
            ?: throw ManifestoRecusado("Versão publicada fora do formato: ${manifesto.versao}")
        if (!ARQUIVO_PUBLICADO.matches(manifesto.arquivo)) {
            throw ManifestoRecusado("Arquivo publicado fora do formato: ${manifesto.arquivo}")
        }
        if (!SHA256_PUBLICADO.matches(manifesto.sha256)) {
            throw ManifestoRecusado("SHA-256 publicado fora do formato.")
        }
        // Zero is refused as well, so an empty file is never accepted.
        if (manifesto.tamanho <= 0) {
            throw ManifestoRecusado("Tamanho publicado fora do formato: ${manifesto.tamanho}")
        }
        manifesto.comandos.forEach { conferirComando(it) }
        return VersaoPublicada(
            versao,
            manifesto.arquivo,
            manifesto.sha256,
            manifesto.tamanho,
            manifesto.comandos,
        )
    }

    private fun conferirComando(comando: ComandoPublicado) {
        // The path must be exactly comandos/<id>.ps1 for an id of the expected format, so a
        // command cannot point to any other file.
        val noFormato = ID_DO_COMANDO.matches(comando.id) &&
            comando.arquivo == "comandos/${comando.id}.ps1" &&
            SHA256_PUBLICADO.matches(comando.sha256) &&
            comando.tamanho > 0
        if (!noFormato) {
            throw ManifestoRecusado("Comando publicado fora do formato: ${comando.id}")
        }
    }
}

private val ALGORITMO_DA_ASSINATURA = "Ed25519"

/* O nome do arquivo publicado: sem separadores de pasta, começando por letra ou número e
   terminado em ".zip". */
internal val ARQUIVO_PUBLICADO = Regex("[A-Za-z0-9][A-Za-z0-9._-]*\\.zip")

/* A impressão digital (SHA-256) publicada: sessenta e quatro dígitos hexadecimais minúsculos. */
internal val SHA256_PUBLICADO = Regex("[0-9a-f]{64}")

/* O identificador de um comando: letras minúsculas, números e hífens, até sessenta caracteres. */
internal val ID_DO_COMANDO = Regex("[a-z0-9-]{1,60}")

/* A chave do manifesto onde ficam os comandos publicados. */
private const val PASTA_DOS_COMANDOS = "comandos"

/**
 * Only a JSON string counts. A missing key gives null, and so does a number, boolean, JSON null or
 * nested value under that key.
 */
internal fun JsonObject.texto(nome: String): String? =
    (this[nome] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A quoted number is refused, and a fraction or a value beyond the Long range also gives null.
 */
internal fun JsonObject.inteiro(nome: String): Long? =
    (this[nome] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
