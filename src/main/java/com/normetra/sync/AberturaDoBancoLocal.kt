package com.normetra.sync

import com.normetra.cripto.Cripto
import com.powersync.PowerSyncDatabase
import com.powersync.encryption.Key
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Abre o banco local e diz a verdade sobre onde ele estava.
 *
 * Sem chave guardada, sorteia uma nova e guarda na quarentena o banco que não
 * dá mais para abrir.
 */
internal class AberturaDoBancoLocal(
    private val arquivos: ArquivosDoBancoLocal,
    private val chaves: GuardaDaChaveDoBanco,
    private val arquivoSemCifra: String,
    private val arquivoCifrado: String,
    private val abrir: (arquivo: String, chave: Key?) -> PowerSyncDatabase,
    private val temInternet: () -> Boolean,
    private val contagem: ContagemGuardadaDaFila,
    private val agora: () -> Instant = { Clock.System.now() },
    private val sortearChave: () -> ByteArray = { Cripto.bytesAleatorios(32) },
) {
    // Order matters: a stored key wins, then the unencrypted file is handled, and only then is a
    // new key drawn.
    suspend fun abrir(): BancoLocalAberto {
        /*
         * Com a chave guardada, o arquivo cifrado é o mundo: nada mais entra em
         * jogo.
         */
        chaves.ler()?.let { return BancoLocalAberto(abrirCifrado(it)) }

        if (arquivos.existe(arquivoSemCifra)) {
            val antigo = abrir(arquivoSemCifra, BANCO_SEM_CIFRA)
            /*
             * O banco sem cifra pode ter o que ainda não subiu. Sem internet ele
             * segue aberto como está; com internet, só vai para a quarentena
             * quando não há nada nele a guardar.
             */
            if (!temInternet()) return BancoLocalAberto(antigo)
            // Pending data keeps the unencrypted database in use on every open until it is empty
            // and there is internet.
            if (temOQueGuardar(antigo)) return BancoLocalAberto(antigo)
            // The database is closed before its file is moved.
            antigo.close()
            try {
                // If the move fails, the file is reopened because the old handle was already
                // closed.
                guardarNaQuarentena(arquivoSemCifra)
            } catch (e: Throwable) {
                /* Sem conseguir mover o arquivo, segue usando o banco sem cifra. */
                return BancoLocalAberto(abrir(arquivoSemCifra, BANCO_SEM_CIFRA))
            }
        }

        // An encrypted file with no stored key cannot be opened with a fresh key, so it is moved
        // aside first.
        val quarentena = guardarOCifradoSemChave()
        val chave = sortearChave()
        // The key is stored before the new file is created, so an encrypted file never exists
        // without its key.
        chaves.gravar(chave)
        val banco = abrirCifrado(chave)
        /* O aviso da quarentena fica gravado no banco novo. */
        if (quarentena != null) {
            try {
                AvisosGuardados(banco).gravar(listOf(quarentena.aviso), agora())
            } catch (e: Throwable) {
                /* A quarentena já aconteceu; uma falha ao gravar o aviso não impede a abertura. */
            }
        }
        return BancoLocalAberto(banco, quarentena)
    }

    /**
     * Diz se o banco tem transação pendente, upload descartado ou aviso ainda
     * não visto.
     */
    private suspend fun temOQueGuardar(banco: PowerSyncDatabase): Boolean =
        try {
            banco.getNextCrudTransaction() != null ||
                RegistrosDoUpload(banco).descartados().isNotEmpty() ||
                AvisosGuardados(banco).naoVistos().isNotEmpty()
        } catch (e: Throwable) {
            // A failed check keeps the unencrypted database rather than risking unsent data.
            true // sem provar o vazio, trata como se houvesse o que guardar
        }

    /**
     * Arquiva o cifrado que ficou sem chave, junto com a contagem guardada da
     * fila; `null` quando não há cifrado.
     */
    private fun guardarOCifradoSemChave(): BancoEmQuarentena? {
        if (!arquivos.existe(arquivoCifrado)) return null
        return BancoEmQuarentena(
            guardarNaQuarentena(arquivoCifrado),
            contagem.ler(),
        )
    }

    /**
     * Move o arquivo para um nome de quarentena livre, numerando quando o nome
     * já existe.
     */
    private fun guardarNaQuarentena(arquivo: String): String {
        val base = "$arquivo.quarentena-${agora().noNomeDaQuarentena()}"
        val destino =
            generateSequence(1) { it + 1 }
                .map { if (it == 1) base else "$base-$it" }
                .first { !arquivos.existe(it) }
        arquivos.mover(arquivo, destino)
        return destino
    }

    private fun abrirCifrado(chave: ByteArray) =
        abrir(arquivoCifrado, chaveDoBancoLocal(chave))
}
