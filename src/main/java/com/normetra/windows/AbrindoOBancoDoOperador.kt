/*
 * Opens the computer's local database in the given folder by handing AberturaDoBancoLocal several
 * things: file access to that folder, the key kept in the operator's preferences with its cipher,
 * a plain and an encrypted file name, a PowerSync opener, an internet check and the queue count.
 */
package com.normetra.windows

import com.normetra.operador.armazenamento.ChaveDoBancoGuardada
import com.normetra.sync.AberturaDoBancoLocal
import com.normetra.sync.ArquivosNaPasta
import com.normetra.sync.BANCO_SEM_CIFRA
import com.normetra.sync.BancoLocalAberto
import com.normetra.sync.EsquemaLocal
import com.powersync.PowerSyncDatabase
import com.powersync.encryption.JavaEncryptedDatabaseFactory

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

/** Abre o banco local do computador na pasta dada, com a chave guardada nas preferências. */
internal class AbrindoOBancoDoOperador(
    private val pasta: Path,
    private val operador: MontagemDoOperador,
) : suspend (CoroutineScope) -> BancoLocalAberto {
    override suspend fun invoke(scope: CoroutineScope): BancoLocalAberto {
        // The folder must exist before any database file can be created in it. A folder that
        // already exists is left as it is.
        pasta.toFile().mkdirs()
        // The opener swaps a null key for BANCO_SEM_CIFRA, and both file names live in the same
        // folder.
        return AberturaDoBancoLocal(
            arquivos = ArquivosNaPasta(pasta.toFile()),
            chaves = ChaveDoBancoGuardada(operador.preferencias, operador.cifrador),
            arquivoSemCifra = "normetra.db",
            arquivoCifrado = "normetra-cifrado.db",
            abrir = { arquivo, chave ->
                PowerSyncDatabase(JavaEncryptedDatabaseFactory(chave ?: BANCO_SEM_CIFRA), EsquemaLocal.schema, arquivo, dbDirectory = pasta.toString())
            },
            temInternet = DisponibilidadeDaInternet(operador.internet),
            contagem = operador.contagemDaFila,
        ).abrir()
    }
}
