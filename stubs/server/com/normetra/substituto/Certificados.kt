// Substituto: stands in for the public HTTPS setup of the hosted services (their certificates and
// DNS). In the work folder it makes, once, a key store with a certificate for localhost and the
// two Google sign-in hosts, and a truststore JKS holding that certificate (the app runs with
// -Djavax.net.ssl.trustStore); at every start it writes a hosts file mapping those names to the
// bind address (the app runs with -Djdk.net.hosts.file).
package com.normetra.substituto

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.network.tls.certificates.saveToFile
import java.io.File
import java.net.InetAddress
import java.security.KeyStore

/** A senha das duas lojas de chaves (a do app vai no iniciar.sh). */
internal const val SENHA_DAS_LOJAS = "substituto"

/** O apelido do certificado nas lojas. */
internal const val APELIDO = "substituto"

/** Os nomes que o certificado cobre e que o arquivo hosts aponta para o endereço de escuta. */
private val NOMES = listOf("localhost", "identitytoolkit.googleapis.com", "securetoken.googleapis.com")

internal object Certificados {
    /** A loja com a chave e o certificado do servidor, criada na primeira vez. */
    fun lojaDoServidor(pasta: File, ip: String): KeyStore {
        val arquivo = File(pasta, "servidor.jks")
        if (!arquivo.exists()) {
            val loja = buildKeyStore {
                certificate(APELIDO) {
                    password = SENHA_DAS_LOJAS
                    domains = NOMES
                    ipAddresses = listOf(InetAddress.getByName(ip))
                    daysValid = 3650
                    keySizeInBits = 2048
                }
            }
            loja.saveToFile(arquivo, SENHA_DAS_LOJAS)
            val confianca = KeyStore.getInstance("JKS").apply {
                load(null, null)
                setCertificateEntry(APELIDO, loja.getCertificate(APELIDO))
            }
            File(pasta, "truststore.jks").outputStream().use { confianca.store(it, SENHA_DAS_LOJAS.toCharArray()) }
        }
        return abrir(arquivo)
    }

    /** Escreve o arquivo hosts com os nomes apontando para [ip]. */
    fun hosts(pasta: File, ip: String) {
        // O nome do próprio computador também, com o endereço de verdade: com um arquivo hosts, o
        // Java deixa de perguntar a qualquer outro lugar.
        val proprio = runCatching { InetAddress.getLocalHost() }.getOrNull()
            ?.takeIf { it.hostName !in NOMES }
            ?.let { "${it.hostAddress} ${it.hostName}\n" }
            .orEmpty()
        File(pasta, "hosts").writeText("$ip ${NOMES.joinToString(" ")}\n$proprio")
    }

    private fun abrir(arquivo: File): KeyStore {
        for (tipo in listOf("JKS", "PKCS12")) {
            val loja = KeyStore.getInstance(tipo)
            val abriu = runCatching { arquivo.inputStream().use { loja.load(it, SENHA_DAS_LOJAS.toCharArray()) } }.isSuccess
            if (abriu) return loja
        }
        error("não foi possível abrir $arquivo")
    }
}
