package com.normetra.windows.versao

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

private const val SUFIXO_DO_PARCIAL = ".parcial"
private const val MANIFESTO_PRONTO = "pronta.json"
private const val ASSINATURA_PRONTA = "pronta.json.sig"
private const val MARCA_DA_EXTRACAO = ".extraida"
private const val ARQUIVO_DA_TENTATIVA = "tentativa.txt"
private const val ARQUIVO_DO_RESULTADO = "resultado.txt"
private const val PASTA_DO_APP_NO_PACOTE = "app"
private const val ATUALIZADOR_DO_PACOTE = "atualizar.ps1"
private const val PASTA_DOS_COMANDOS = "comandos"
private const val LOG_DOS_COMANDOS = "comandos.log"
private const val COMANDOS_EXECUTADOS = "comandos-executados.txt"

/**
 * A set, so a repeated name counts once. COMANDOS_EXECUTADOS and LOG_DOS_COMANDOS enter through
 * their constants, so renaming those changes this set too.
 */
internal val PERMANENTES =
    setOf(
        "abriu.txt",
        COMANDOS_EXECUTADOS,
        LOG_DOS_COMANDOS,
        "guardiao.log",
        "guardiao-tentativas.txt",
    )

/**
 * 65536 bytes, that is 64 KiB.
 */
private const val TAMANHO_DO_BLOCO = 65536

private const val SCRIPT_DA_TROCA = "trocar.ps1"
private const val ARQUIVO_DA_ABERTURA = "abriu.txt"
private const val REGISTRO_DA_TROCA = "guardiao.log"

/**
 * A pasta onde as versões novas são baixadas, extraídas e preparadas para a troca.
 *
 *     versoes/
 *       <arquivo>.zip             ← o pacote publicado
 *       <versao>/app/             ← o pacote extraído (com a marca da extração)
 *       pronta.json(.sig)         ← o manifesto da versão pronta para trocar
 *       tentativa.txt             ← a versão para a qual a troca foi disparada
 *       resultado.txt             ← o código com que o script da troca terminou
 *       comandos/                 ← os comandos de manutenção baixados
 *
 * Os arquivos [PERMANENTES] sobrevivem à limpeza.
 */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class PastaDasVersoes(private val pasta: Path) {

    /** O script da troca que vai junto do App, escrito aqui a cada tentativa. */
    val script: Path = pasta.resolve(SCRIPT_DA_TROCA)

    /** O registro que o script da troca escreve. */
    val registro: Path = pasta.resolve(REGISTRO_DA_TROCA)

    /** Onde o script da troca deixa o código com que terminou. */
    val resultado: Path = pasta.resolve(ARQUIVO_DO_RESULTADO)

    /** Onde ficam e rodam os comandos de manutenção. */
    val pastaDosComandos: Path = pasta.resolve(PASTA_DOS_COMANDOS)

    private val tentativa = pasta.resolve(ARQUIVO_DA_TENTATIVA)
    private val manifestoPronto = pasta.resolve(MANIFESTO_PRONTO)
    private val assinaturaPronta = pasta.resolve(ASSINATURA_PRONTA)
    private val executados = pasta.resolve(COMANDOS_EXECUTADOS)
    private val logDosComandos = pasta.resolve(LOG_DOS_COMANDOS)

    fun preparar() {
        Files.createDirectories(pasta)
    }

    fun pacote(publicada: VersaoPublicada): Path = pasta.resolve(publicada.arquivo)

    fun parcial(publicada: VersaoPublicada): Path = pasta.resolve(publicada.arquivo + SUFIXO_DO_PARCIAL)

    /** O arquivo existe, tem o tamanho e o SHA-256 publicados. */
    fun confere(arquivo: Path, publicada: VersaoPublicada): Boolean =
        confere(arquivo, publicada.sha256, publicada.tamanho)

    fun confere(arquivo: Path, comando: ComandoPublicado): Boolean =
        confere(arquivo, comando.sha256, comando.tamanho)

    private fun confere(arquivo: Path, sha256: String, tamanho: Long): Boolean {
        if (!arquivo.isRegularFile() || Files.size(arquivo) != tamanho) return false
        val resumo = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(arquivo).use { entrada ->
            val bloco = ByteArray(TAMANHO_DO_BLOCO)
            while (true) {
                val lidos = entrada.read(bloco)
                if (lidos < 0) break
                resumo.update(bloco, 0, lidos)
            }
        }
        return resumo.digest().joinToString("") { "%02x".format(it) } == sha256
    }

    /** Extrai o pacote já conferido na pasta da versão e só então a marca como extraída. */
    fun extrair(publicada: VersaoPublicada) {
        val destino = pastaDa(publicada.versao)
        if (destino.exists()) destino.deleteRecursively()
        Files.createDirectories(destino)
        ZipInputStream(Files.newInputStream(pacote(publicada))).use { zip ->
            while (true) {
                val entrada = zip.nextEntry ?: break
                val alvo = destino.resolve(entrada.name).normalize()
                // Uma entrada que sairia da pasta da versão recusa o pacote inteiro.
                if (!alvo.startsWith(destino)) throw IOException("Entrada fora do pacote: ${entrada.name}")
                if (entrada.isDirectory) {
                    Files.createDirectories(alvo)
                } else {
                    Files.createDirectories(alvo.parent)
                    Files.newOutputStream(alvo).use { zip.copyTo(it) }
                }
            }
        }
        Files.createFile(destino.resolve(MARCA_DA_EXTRACAO))
    }

    fun extraida(versao: Versao): Boolean = pastaDa(versao).resolve(MARCA_DA_EXTRACAO).isRegularFile()

    /** A pasta `app` da versão extraída, a que vai no lugar da instalada. */
    fun appExtraido(versao: Versao): Path = pastaDa(versao).resolve(PASTA_DO_APP_NO_PACOTE)

    /** O atualizador que a própria versão traz, se trouxer. */
    fun atualizadorDaVersao(versao: Versao): Path = pastaDa(versao).resolve(ATUALIZADOR_DO_PACOTE)

    fun guardarPronta(manifesto: ManifestoBaixado) {
        Files.write(manifestoPronto, manifesto.dados)
        assinaturaPronta.writeText(manifesto.assinatura)
    }

    /** O manifesto guardado como pronto; null se não há. */
    fun pronta(): ManifestoBaixado? {
        if (!manifestoPronto.isRegularFile() || !assinaturaPronta.isRegularFile()) return null
        return ManifestoBaixado(Files.readAllBytes(manifestoPronto), assinaturaPronta.readText())
    }

    /** Apaga o que é de outras versões: fica só o que serve à [publicada]. */
    fun ficarSo(publicada: VersaoPublicada) {
        val daVersao = PERMANENTES + setOf(
            MANIFESTO_PRONTO,
            ASSINATURA_PRONTA,
            ARQUIVO_DA_TENTATIVA,
            ARQUIVO_DO_RESULTADO,
            PASTA_DOS_COMANDOS,
            SCRIPT_DA_TROCA,
            publicada.arquivo,
            publicada.versao.toString(),
        )
        apagarMenos(daVersao)
    }

    /** A troca pegou: apaga tudo menos os [PERMANENTES]. */
    fun limpar() {
        apagarMenos(PERMANENTES)
    }

    fun registrarTentativa(versao: Versao) {
        preparar()
        // O código de uma tentativa anterior não vale para esta.
        Files.deleteIfExists(resultado)
        tentativa.writeText(versao.toString())
    }

    /** A versão da última troca disparada, enquanto ela não foi limpa. */
    fun tentativa(): Versao? =
        if (tentativa.isRegularFile()) Versao.ler(tentativa.readText().trim()) else null

    /** O código com que o script da troca terminou; null se ele não chegou a escrever. */
    fun codigoDaTroca(): Int? =
        if (resultado.isRegularFile()) resultado.readText().trim().toIntOrNull() else null

    /** Avisa ao script da troca que esta versão abriu. */
    fun marcarQueAbriu(versao: Versao) {
        preparar()
        pasta.resolve(ARQUIVO_DA_ABERTURA).writeText(versao.toString())
    }

    /** Os comandos de manutenção que já rodaram nesta máquina. */
    fun comandosExecutados(): Set<String> =
        if (executados.isRegularFile()) Files.readAllLines(executados).map(String::trim).toSet() else emptySet()

    fun marcarExecutado(comando: ComandoPublicado) {
        acrescentar(executados, comando.id)
    }

    /** Acrescenta [linha] ao registro dos comandos. */
    fun registrarComando(linha: String) {
        acrescentar(logDosComandos, linha)
    }

    private fun acrescentar(arquivo: Path, linha: String) {
        preparar()
        Files.writeString(arquivo, linha + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
    }

    private fun pastaDa(versao: Versao): Path = pasta.resolve(versao.toString())

    private fun apagarMenos(manter: Set<String>) {
        if (!pasta.exists()) return
        pasta.listDirectoryEntries()
            .filter { it.name !in manter }
            .forEach { it.deleteRecursively() }
    }
}
