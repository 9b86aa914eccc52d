/*
 * Runs the update channel end to end against a mocked server. A manifest, signed with a fresh
 * Ed25519 key, names a zip package and maintenance commands with their sizes and SHA-256 hashes.
 * The channel verifies them, unpacks the version under the profile, runs each command once, and
 * hands the folder swap to a PowerShell script. Process launch and script execution are replaced
 * by lists that record calls, so arguments and files can be inspected without running anything.
 * Each instance builds its own temp tree with an installed app folder.
 */
package com.normetra.windows.versao

import com.normetra.windows.ServidorDeTeste
import com.normetra.windows.sistema.SaidaDoComando
import io.ktor.client.engine.mock.respond
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

private const val CANAL = "https://versoes.teste/canal/manifesto.json"

class VersaoNovaTest {
    private val raiz = Files.createTempDirectory("versoes")
    private val perfil = Files.createDirectories(raiz.resolve("perfil"))
    /**
     * javaHome is app/runtime inside the installed tree, so its sibling lib and its parent app
     * make up the installed layout the swap targets.
     */
    private val javaHome = Files.createDirectories(raiz.resolve("instalado/app/runtime"))
    private val chaves = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val chavePublica = Base64.getEncoder().encodeToString(chaves.public.encoded)
    private val servidor = ServidorDeTeste()
    private val executados = mutableListOf<Path>()
    private val disparos = mutableListOf<List<String>>()

    /**
     * A var, so a test can swap the package. The route reads it on each request, and manifesto
     * hashes it whenever it is called.
     */
    private var pacote = zip("app/lib/normetra.jar")

    /**
     * A zip with one entry at the given path holding fixed text. It serves both for normal
     * packages and for an entry path that leaves the version folder.
     */
    private fun zip(entrada: String) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry(entrada))
            zip.write("jar novo".encodeToByteArray())
        }
    }.toByteArray()
    private val comando = "Remove-Item cache".encodeToByteArray()

    init {
        Files.createDirectories(javaHome.resolveSibling("lib"))
        Files.writeString(javaHome.resolveSibling("lib").resolve("normetra.jar"), "jar")
        // The default signed manifest and both download routes are in place before each test
        // starts.
        publicar(manifesto())
        servidor.rotas["GET versoes.teste/canal/normetra-1.1.0.zip"] = { respond(pacote) }
        servidor.rotas["GET versoes.teste/canal/comandos/limpar-cache.ps1"] = { respond(comando) }
    }

    @AfterTest
    fun limpar() {
        raiz.toFile().deleteRecursively()
    }

    /**
     * Lowercase hex; the uppercase variant is one of the manifests refused below.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The defaults describe the current pacote and comando, so a test changes one field to break
     * exactly one check. Both sizes always use the real byte counts.
     */
    private fun manifesto(
        versao: String = "1.1.0",
        arquivo: String = "normetra-1.1.0.zip",
        sha: String = sha256(pacote),
        comandoArquivo: String = "comandos/limpar-cache.ps1",
        comandoSha: String = sha256(comando),
    ) = """{"versao":"$versao","arquivo":"$arquivo","sha256":"$sha","tamanho":${pacote.size},
        "comandos":[{"id":"limpar-cache","arquivo":"$comandoArquivo","sha256":"$comandoSha","tamanho":${comando.size}}]}"""

    /**
     * Signs the exact bytes served; the signature travels as base64 text next to the manifest.
     */
    private fun assinado(texto: String, chave: PrivateKey = chaves.private): ManifestoBaixado {
        val dados = texto.encodeToByteArray()
        val assinatura = Signature.getInstance("Ed25519").apply { initSign(chave); update(dados) }.sign()
        return ManifestoBaixado(dados, Base64.getEncoder().encodeToString(assinatura))
    }

    private fun publicar(texto: String, chave: PrivateKey = chaves.private) {
        val baixado = assinado(texto, chave)
        servidor.rotas["GET versoes.teste/canal/manifesto.json"] = { respond(baixado.dados) }
        // The signature file ends with a newline, and the first test shows it is still accepted.
        servidor.rotas["GET versoes.teste/canal/manifesto.json.sig"] = { respond(baixado.assinatura + "\n") }
    }

    /** O canal como o Main o monta no Windows, com o PowerShell e o processo solto trocados por registros. */
    private fun canal(versaoDoApp: String = "1.0.0", noWindows: Boolean = true) =
        CanalDoBuild.de(noWindows, versaoDoApp, CANAL, chavePublica, javaHome, perfil) { atual, chave, versoes, instalacao ->
            val fonte = FonteHttpDasVersoes(servidor.http, CANAL)
            // The swap receives 4242 as the number passed in -Processo and records its launch
            // command instead of starting it. Maintenance scripts are recorded and answered with
            // exit code 0 and output "ok".
            VersaoNova(
                atual, fonte, chave, versoes,
                TrocaDaPasta(versoes, instalacao, 4242, { comando, _ -> disparos.add(comando) }),
                ComandosDeManutencao(fonte, versoes) { script -> executados.add(script); SaidaDoComando(0, "ok\n", "") },
            )
        }

    @Test
    fun `baixa e confere a versao nova, roda cada comando uma vez e dispara a troca`() = runTest {
        // Off Windows, the build returns the shared SemVersaoNova object, so no update work can
        // start.
        assertSame(SemVersaoNova, canal(noWindows = false))
        val versoes = perfil.resolve("versoes")
        val canal = canal()

        canal.procurar()
        // One search downloads, verifies and unpacks 1.1.0, runs limpar-cache once, and logs "id:
        // código N" followed by the script output.
        assertEquals(EstadoDaVersaoNova.Pronta(Versao(1, 1, 0)), canal.estado.value)
        assertEquals(listOf(versoes.resolve("comandos/limpar-cache.ps1")), executados)
        assertEquals("limpar-cache: código 0\nok\n", versoes.resolve("comandos.log").readText())
        assertEquals("jar novo", versoes.resolve("1.1.0/app/lib/normetra.jar").readText())

        // A second search neither reruns the command nor downloads the zip again.
        canal.procurar()
        assertEquals(1, executados.size)
        assertEquals(1, servidor.pedidosA("GET versoes.teste/canal/normetra-1.1.0.zip").size)

        canal.trocarAgora()
        assertEquals(EstadoDaVersaoNova.Trocando(Versao(1, 1, 0)), canal.estado.value)
        val disparo = disparos.single()
        assertEquals("powershell.exe", disparo.first())
        // Returns the argument right after a named PowerShell parameter.
        fun depois(opcao: String) = disparo[disparo.indexOf(opcao) + 1]
        assertEquals(versoes.resolve("trocar.ps1").toString(), depois("-File"))
        assertEquals("4242", depois("-Processo"))
        assertEquals(versoes.resolve("1.1.0/app").toString(), depois("-Nova"))
        // -Instalada is the app folder two levels above javaHome, and trocar.ps1 on disk holds
        // exactly the bytes of scriptDaTroca.
        assertEquals(raiz.resolve("instalado/app").toString(), depois("-Instalada"))
        assertContentEquals(scriptDaTroca(), Files.readAllBytes(versoes.resolve("trocar.ps1")))

        // Reaberto na versão velha, sem código do script: a troca não rodou.
        val velha = canal()
        // abrir returns false, and the state becomes NaoTrocou with a reason saying the swap never
        // ran.
        assertFalse(velha.abrir())
        val naoTrocou = velha.estado.value as EstadoDaVersaoNova.NaoTrocou
        assertTrue(naoTrocou.motivo.startsWith("A troca não chegou a rodar"))

        // Reaberto na versão nova: sobra só o que é permanente.
        assertFalse(canal("1.1.0").abrir())
        // After reopening on 1.1.0, only the record of executed commands and the command log
        // remain. The unpacked version and trocar.ps1 are gone.
        assertEquals(setOf("comandos-executados.txt", "comandos.log"), versoes.listDirectoryEntries().map { it.name }.toSet())
    }

    @Test
    fun `recusa manifesto de outra chave, fora do formato, ou pacote e comando que nao conferem`() = runTest {
        val chave = ChaveDasVersoes.ler(chavePublica)!!
        // The untouched manifest parses to 1.1.0. Each variant changes one field, and each is
        // refused: a file path that climbs out, a two-part version, an uppercase hash, and a
        // command file that does not match its id.
        assertEquals(Versao(1, 1, 0), LeituraDoManifesto.ler(assinado(manifesto()), chave).versao)
        listOf(
            manifesto(arquivo = "../normetra-1.1.0.zip"),
            manifesto(versao = "1.1"),
            manifesto(sha = sha256(pacote).uppercase()),
            manifesto(comandoArquivo = "comandos/outro.ps1"),
        ).forEach { assertFailsWith<ManifestoRecusado> { LeituraDoManifesto.ler(assinado(it), chave) } }

        val canal = canal()
        // The manifest is published as before, but signed with an unrelated key, so the search
        // stops at the signature.
        publicar(manifesto(), KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private)
        canal.procurar()
        assertEquals(EstadoDaVersaoNova.NaoBaixou("A assinatura da versão publicada não confere."), canal.estado.value)

        // A command hash that does not match stops the update before any command runs.
        publicar(manifesto(comandoSha = sha256(pacote)))
        canal.procurar()
        assertEquals(EstadoDaVersaoNova.NaoBaixou("O comando limpar-cache baixado não confere com o publicado."), canal.estado.value)
        assertTrue(executados.isEmpty())

        // With a wrong package hash, no partial download or ready marker is left behind, and abrir
        // has nothing to open.
        publicar(manifesto(sha = sha256(comando)))
        canal.procurar()
        assertEquals(EstadoDaVersaoNova.NaoBaixou("O pacote baixado não confere com o publicado."), canal.estado.value)
        val versoes = perfil.resolve("versoes")
        assertFalse(versoes.resolve("normetra-1.1.0.zip.parcial").exists())
        assertFalse(versoes.resolve("pronta.json").exists())
        assertFalse(canal.abrir())

        // Uma entrada do pacote que sairia da pasta da versão recusa o pacote.
        pacote = zip("../../fora.txt")
        publicar(manifesto())
        canal.procurar()
        // The escape surfaces through the generic fetch message carrying the entry name, and
        // nothing is written at the escaped location.
        assertEquals(EstadoDaVersaoNova.NaoBaixou("Não foi possível buscar a versão nova: Entrada fora do pacote: ../../fora.txt"), canal.estado.value)
        assertFalse(perfil.resolve("fora.txt").exists())
    }
}
