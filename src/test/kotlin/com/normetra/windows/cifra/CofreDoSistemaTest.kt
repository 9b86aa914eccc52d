/*
 * Runs the Linux vault setup through a real shell process, using a scripted secret-tool placed
 * first on a PATH private to each command. The checks are that preparation stores a data key in
 * the vault, encrypts an older plain secret kept in the preferences, and finds the same key on the
 * next opening. Each Perfil assembles the chain preferences → secrets → vault-backed key
 * protection → cipher and preparation over one temp root, which is deleted after each test.
 */
package com.normetra.windows.cifra

import com.normetra.windows.perfil.PreferenciasEmArquivo
import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.ProcessoDoSistema
import com.normetra.windows.sistema.SistemaOperacional
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Base64
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * O cofre do Linux com um `secret-tool` de mentira, primeiro num PATH só deste teste: guarda cada
 * segredo num arquivo nomeado pelos atributos, e `lookup` sem arquivo sai com 1 e stderr vazio.
 */
class CofreDoSistemaTest {
    private val raiz = Files.createTempDirectory("cofre")
    private val guardados = Files.createDirectories(raiz.resolve("guardados"))

    @AfterTest
    fun limpar() {
        raiz.toFile().deleteRecursively()
    }

    /**
     * Each call rewrites the script, so a test can change behaviour midway. The variable G holds
     * the storage folder, quoted in single quotes.
     */
    private fun secretTool(corpo: String): ComandoDoSistema {
        val bin = Files.createDirectories(raiz.resolve("bin"))
        bin.resolve("secret-tool").apply {
            writeText("#!/bin/sh\nG='$guardados'\n$corpo\n")
            Files.setPosixFilePermissions(this, PosixFilePermissions.fromString("rwx------"))
        }
        val processo = ProcessoDoSistema(20.seconds)
        // PATH is prepended through env on every command rather than changed for the JVM, so only
        // processes started through this ComandoDoSistema find the script first.
        val path = "PATH=$bin:${System.getenv("PATH")}"
        return object : ComandoDoSistema {
            override fun rodar(comando: List<String>, entrada: ByteArray) = processo.rodar(listOf("env", path) + comando, entrada)
        }
    }

    /**
     * lookup joins the remaining arguments into a file name, prints that file and exits 1 if it is
     * missing. store skips its own word and the next argument, then writes stdin to the file named
     * by the rest. Any other verb exits 9.
     */
    private val secretToolQueGuarda = """
        case "${'$'}1" in
          lookup) shift; f="${'$'}G/${'$'}*"; [ -f "${'$'}f" ] || exit 1; cat "${'$'}f" ;;
          store) shift 2; cat > "${'$'}G/${'$'}*" ;;
          *) exit 9 ;;
        esac
    """.trimIndent()

    /** As peças do perfil como SegredosDoPerfil as monta no Linux, com o comando dado. */
    private class Perfil(pasta: Path, comando: ComandoDoSistema) {
        val preferencias = PreferenciasEmArquivo.doSistema("Linux", pasta.resolve(ARQUIVO_DE_PREFERENCIAS))
        val segredos = SegredosNasPreferencias(preferencias)
        // Key protection learns whether encrypted secrets already exist through
        // segredos::temCifrados. The second test shows this decides whether a missing vault key
        // may be created anew.
        val protecao = ProtecaoPorChaveDoCofre(CofreDaChave.doSistema(SistemaOperacional.LINUX, comando), segredos::temCifrados)
        val cifrador = CifradorDpapi.doSistema("Linux", ProtecaoDpapi, protecao)
        val preparacao = PreparacaoDoCofre(SistemaOperacional.LINUX, protecao, segredos)
    }

    @Test
    fun `cria a chave no secret-tool, cifra o segredo antigo e a le de volta depois`() {
        val comando = secretTool(secretToolQueGuarda)
        // A 32-byte seed holding 0..31, saved as plain base64 in the preferences, so preparation
        // has an old secret to migrate.
        val semente = ByteArray(32) { it.toByte() }
        val primeiro = Perfil(raiz, comando)
        primeiro.preferencias.gravar("aparelho_semente_cifrada", Base64.getEncoder().encodeToString(semente))

        assertTrue(primeiro.preparacao.preparar())
        // Exactly one vault entry exists, named by the attributes joined with spaces. The
        // preferences file ends up readable and writable by the owner only.
        assertEquals(listOf("service com.normetra.operador account chave-dos-dados"), guardados.listDirectoryEntries().map { it.fileName.toString() })
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(raiz.resolve(ARQUIVO_DE_PREFERENCIAS))))
        val migrada = primeiro.preferencias.ler("aparelho_semente_cifrada")!!
        // After migration the stored value is no longer the plain base64, and the second opening
        // decrypts it back to the original bytes.
        assertNotEquals(Base64.getEncoder().encodeToString(semente), migrada)

        // Na abertura seguinte, a chave vem do cofre e decifra o que foi migrado.
        val depois = Perfil(raiz, comando)
        assertTrue(depois.preparacao.preparar())
        assertContentEquals(semente, depois.cifrador.decifrar(migrada))
        // Reopening reuses the stored key instead of writing a second entry.
        assertEquals(1, guardados.listDirectoryEntries().size)
    }

    @Test
    fun `cofre indisponivel ou sem a chave dos dados cifrados nao prepara`() {
        // A script that exits 1 with only a stderr message makes preparation return false rather
        // than throw.
        val semServico = Perfil(raiz, secretTool("echo 'Cannot autolaunch D-Bus' >&2; exit 1"))
        assertFalse(semServico.preparacao.preparar())

        // Há dado cifrado, mas o cofre perdeu a chave: não cria outra por cima.
        val comando = secretTool(secretToolQueGuarda)
        val perfil = Perfil(raiz, comando)
        assertTrue(perfil.preparacao.preparar())
        // Encrypting with the current key leaves encrypted data in the preferences. Deleting the
        // vault entries then gives the next profile encrypted data with no key.
        perfil.preferencias.gravar("banco_chave_cifrada", perfil.cifrador.cifrar(ByteArray(32)))
        guardados.listDirectoryEntries().forEach(Files::delete)
        assertFalse(Perfil(raiz, comando).preparacao.preparar())
        // Refusing also stores no replacement key.
        assertTrue(guardados.listDirectoryEntries().isEmpty())
    }
}
