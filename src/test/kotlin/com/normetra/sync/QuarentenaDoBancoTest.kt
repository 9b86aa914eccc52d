/*
 * Checks what AberturaDoBancoLocal does with an encrypted PowerSync database whose stored key can
 * no longer be decrypted. It writes a row through a first opening. It then copies the folder, all
 * but the -shm file, while that database is still open. It reopens the copy with a fresh secret
 * for the key cipher. It expects a `quarentena` naming the kept file, a new empty database, and
 * the kept copy, once opened with the old key, to still show the row.
 */
package com.normetra.sync

import com.normetra.operador.armazenamento.ChaveDoBancoGuardada
import com.normetra.operador.armazenamento.CifradorAesGcm
import com.normetra.operador.armazenamento.ContagemNasPreferencias
import com.normetra.windows.perfil.PreferenciasEmArquivo
import com.powersync.PowerSyncDatabase
import com.powersync.encryption.JavaEncryptedDatabaseFactory
import java.io.File
import java.nio.file.Files
import javax.crypto.KeyGenerator
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

/**
 * O banco cifrado que perdeu a chave, aberto como AbrindoOBancoDoOperador o abre: a cópia guardada
 * leva o log (`-wal`) junto e mostra o que foi gravado antes; o banco novo começa vazio.
 */
class QuarentenaDoBancoTest {
    private val raiz = Files.createTempDirectory("quarentena").toFile()

    @AfterTest
    fun limpar() {
        raiz.deleteRecursively()
    }

    private fun abrirNa(pasta: File, arquivo: String, chave: com.powersync.encryption.Key) =
        PowerSyncDatabase(JavaEncryptedDatabaseFactory(chave), EsquemaLocal.schema, arquivo, dbDirectory = pasta.path)

    /**
     * The preferences live inside the folder, so copying the folder also copies the stored
     * encrypted key. `segredo` is generated anew on every call, so a second `abertura` cannot
     * decrypt a key stored by the first.
     */
    private fun abertura(pasta: File, sortearChave: () -> ByteArray = { ByteArray(32) { 7 } }): AberturaDoBancoLocal {
        val preferencias = PreferenciasEmArquivo(pasta.toPath().resolve("preferencias.properties"))
        val segredo = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        return AberturaDoBancoLocal(
            arquivos = ArquivosNaPasta(pasta),
            chaves = ChaveDoBancoGuardada(preferencias, CifradorAesGcm { segredo }),
            arquivoSemCifra = "normetra.db",
            arquivoCifrado = "normetra-cifrado.db",
            abrir = { arquivo, chave -> abrirNa(pasta, arquivo, chave ?: BANCO_SEM_CIFRA) },
            temInternet = { true },
            contagem = ContagemNasPreferencias(preferencias),
            sortearChave = sortearChave,
        )
    }

    @Test
    fun `o banco guardado sem chave leva o log e mostra a estadia gravada antes`() = runTest {
        val antes = File(raiz, "antes").apply { mkdirs() }
        // Kept so the test can later derive the key and open the kept copy itself.
        val chaveAntiga = ByteArray(32) { 1 }
        val banco = abertura(antes) { chaveAntiga }.abrir().banco
        banco.execute(
            "INSERT INTO estadias (id, unidade_id, numero_ticket, placa, status) VALUES ('e-1', 'u-1', 'T1', 'ABC1D23', 'aberta')",
        )
        /* O programa sai sem fechar o banco: os arquivos ficam como estão, com os dados no -wal. */
        val pasta = File(raiz, "depois").apply { mkdirs() }
        // Files are copied before `close`, so the copy holds the insert in its -wal as an unclosed
        // program would leave it; -shm is left out.
        antes.listFiles()!!.filter { !it.name.endsWith("-shm") }.forEach { it.copyTo(File(pasta, it.name)) }
        // Closing happens only after the copy, so checkpointing here cannot fold the -wal into the
        // copied main file.
        banco.close()
        assertTrue(File(pasta, "normetra-cifrado.db-wal").exists())

        /* O cofre perdeu o segredo: a chave guardada não decifra mais. */
        val aberto = abertura(pasta).abrir()
        val guardado = assertNotNull(aberto.quarentena).arquivo
        // The database opened in place of the unreadable one starts without rows.
        assertEquals(0L, aberto.banco.get("SELECT count(*) FROM estadias") { it.getLong(0)!! })
        aberto.banco.close()

        // Opens the kept file by the name reported in `quarentena`, with the key derived from the
        // old bytes.
        val copia = abrirNa(pasta, guardado, chaveDoBancoLocal(chaveAntiga))
        assertEquals(listOf("ABC1D23"), copia.getAll("SELECT placa FROM estadias") { it.getString(0)!! })
        copia.close()
    }
}
