// Substituto: stands in for the backend database of the Normetra network (the rows behind the API,
// the sync service and the sign-in). Keeps rows per table of sync/EsquemaLocal, the operation log
// the sync service streams down (one PUT or REMOVE per change, rising op ids, never compacted),
// the sign-in accounts and the API's own records (inspections, uploaded files). Everything is
// saved to estado.json in the work folder after each change and loaded again at the next start;
// a fresh work folder starts from the seed (dados.json).
package com.normetra.substituto

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Uma conta do login (o usuário do Firebase). */
@Serializable
internal data class Conta(
    val email: String,
    var senha: String,
    val uid: String,
    val tenant: String,
)

/** Uma operação do log do sync: PUT com a linha inteira ou REMOVE. */
@Serializable
internal data class Operacao(
    val id: Long,
    val op: String,
    val tabela: String,
    val objeto: String,
    val dados: String?,
    val checksum: Long,
)

/** Um arquivo enviado pela URL assinada (foto de vistoria ou de documento). */
@Serializable
internal data class Arquivo(
    val chave: String,
    /** A que a foto pertence: "vistoria/<id>/<posição>" ou "liberacao/<estadia>/<documento>". */
    val dono: String,
    /** Até quando (epoch, segundos) a URL aceita o envio. */
    val expiraEm: Long,
    var sha256: String? = null,
)

/** Uma vistoria aberta pela API. */
@Serializable
internal data class Vistoria(
    val id: String,
    val unidadeId: String,
    val estadiaId: String,
    val dispositivoId: String,
    val momento: String,
    var status: String,
    val dados: JsonObject,
    val posicoes: List<String>,
    val fotos: MutableMap<String, String> = mutableMapOf(),
)

/** Tudo o que o substituto guarda. */
@Serializable
internal class Estado(
    var segredo: String = "",
    var versaoMinima: String = "",
    val contas: MutableList<Conta> = mutableListOf(),
    /** refresh token → uid. */
    val renovacoes: MutableMap<String, String> = mutableMapOf(),
    /** client_op_id das operações do upload já aplicadas. */
    val aplicadas: MutableSet<String> = mutableSetOf(),
    /** client_id do sync → write checkpoint pedido. */
    val pontosDeEscrita: MutableMap<String, Long> = mutableMapOf(),
    val tabelas: MutableMap<String, MutableMap<String, JsonObject>> = mutableMapOf(),
    val operacoes: MutableList<Operacao> = mutableListOf(),
    val vistorias: MutableMap<String, Vistoria> = mutableMapOf(),
    val arquivos: MutableMap<String, Arquivo> = mutableMapOf(),
    /** "estadia/documento" → arquivo_key da foto da liberação sem ticket registrada. */
    val fotosDaLiberacao: MutableMap<String, String> = mutableMapOf(),
) {
    fun linhas(tabela: String): List<JsonObject> = tabelas[tabela]?.values?.toList().orEmpty()

    fun linha(tabela: String, id: String?): JsonObject? = id?.let { tabelas[tabela]?.get(it) }

    val ultimaOperacao: Long get() = operacoes.lastOrNull()?.id ?: 0L
}

internal val JSON_DO_ESTADO = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * O armazém: leitura e escrita do [Estado] sob uma trava. Cada escrita grava o arquivo e avisa
 * quem acompanha [mudancas] (o sync).
 */
internal class Armazem(private val arquivo: File, private val estado: Estado) {
    private val trava = Any()
    private val contador = MutableStateFlow(0L)

    /** Sobe a cada escrita. */
    val mudancas: StateFlow<Long> = contador.asStateFlow()

    /** Soma (32 bits, com volta) dos checksums de todas as operações. */
    private var somaDosChecksums = estado.operacoes.fold(0L) { soma, op -> (soma + op.checksum) and MASCARA }

    fun <T> ler(bloco: Estado.() -> T): T = synchronized(trava) { estado.bloco() }

    fun <T> escrever(bloco: Escrita.() -> T): T = synchronized(trava) {
        val resultado = Escrita().bloco()
        salvar()
        contador.value++
        resultado
    }

    /** O checkpoint do bucket: última operação, checksum e contagem, lidos juntos. */
    fun checkpoint(): Triple<Long, Long, Int> = synchronized(trava) {
        Triple(estado.ultimaOperacao, somaDosChecksums, estado.operacoes.size)
    }

    /** As operações depois de [depois] até [ate], inclusive. */
    fun operacoes(depois: Long, ate: Long): List<Operacao> = synchronized(trava) {
        estado.operacoes.filter { it.id in (depois + 1)..ate }
    }

    private fun salvar() {
        val temporario = File(arquivo.parentFile, arquivo.name + ".tmp")
        temporario.writeText(JSON_DO_ESTADO.encodeToString(Estado.serializer(), estado))
        Files.move(temporario.toPath(), arquivo.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** As escritas possíveis dentro de [escrever]. */
    inner class Escrita {
        val estado: Estado get() = this@Armazem.estado

        /** Grava a linha inteira (upsert); tabela sincronizada ganha um PUT no log. */
        fun gravar(tabela: String, id: String, linha: JsonObject) {
            val completa = JsonObject(linha + ("id" to JsonPrimitive(id)))
            estado.tabelas.getOrPut(tabela) { linkedMapOf() }[id] = completa
            if (Esquema.sincronia(tabela) == Sincronia.SINCRONIZADA) {
                anotar("PUT", tabela, id, JsonObject(completa - "id").toString())
            }
        }

        /** Junta [campos] à linha que existe; devolve a linha nova, ou null se ela não existe. */
        fun mudar(tabela: String, id: String, campos: Map<String, kotlinx.serialization.json.JsonElement>): JsonObject? {
            val atual = estado.linha(tabela, id) ?: return null
            val nova = JsonObject(atual + campos)
            gravar(tabela, id, nova)
            return nova
        }

        /** Apaga a linha; tabela sincronizada ganha um REMOVE. Falso se ela não existia. */
        fun apagar(tabela: String, id: String): Boolean {
            estado.tabelas[tabela]?.remove(id) ?: return false
            if (Esquema.sincronia(tabela) == Sincronia.SINCRONIZADA) anotar("REMOVE", tabela, id, null)
            return true
        }

        private fun anotar(op: String, tabela: String, id: String, dados: String?) {
            val checksum = checksumDe(op, tabela, id, dados)
            estado.operacoes += Operacao(estado.ultimaOperacao + 1, op, tabela, id, dados, checksum)
            somaDosChecksums = (somaDosChecksums + checksum) and MASCARA
        }
    }

    companion object {
        private const val MASCARA = 0xFFFFFFFFL

        /** Os primeiros 32 bits do SHA-256 do conteúdo da operação, sem sinal. */
        fun checksumDe(op: String, tabela: String, id: String, dados: String?): Long {
            val hash = MessageDigest.getInstance("SHA-256").digest("$op\n$tabela\n$id\n${dados.orEmpty()}".toByteArray())
            return ((hash[0].toLong() and 0xFF) shl 24) or ((hash[1].toLong() and 0xFF) shl 16) or
                ((hash[2].toLong() and 0xFF) shl 8) or (hash[3].toLong() and 0xFF)
        }

        /** Abre o estado salvo em [pasta], ou começa um novo com [semente]. */
        fun abrir(pasta: File, semente: (Armazem.Escrita) -> Unit): Armazem {
            val arquivo = File(pasta, "estado.json")
            if (arquivo.exists()) {
                return Armazem(arquivo, JSON_DO_ESTADO.decodeFromString(Estado.serializer(), arquivo.readText()))
            }
            val armazem = Armazem(arquivo, Estado())
            armazem.escrever { semente(this) }
            return armazem
        }
    }
}
