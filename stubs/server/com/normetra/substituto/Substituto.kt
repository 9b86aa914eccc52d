// Substituto: stands in for the hosted services the Normetra operator program needs and that
// can't be had here: the Normetra backend API, its sync service (PowerSync) and Firebase's
// sign-in. One Ktor Netty server over HTTPS: the sign-in on port 443 and the API + sync on port
// 8443, on a bind address (default 127.0.0.1; other loopback addresses let several copies run).
// Arguments (or environment): work folder (NORMETRA_SUBSTITUTO_PASTA, default
// target/substituto), bind address (NORMETRA_SUBSTITUTO_IP), data file
// (NORMETRA_SUBSTITUTO_DADOS, default stubs/server/dados.json).
package com.normetra.substituto

import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.routing.routing
import java.io.File

/** A porta do login (as máquinas do Google atendem na 443). */
internal const val PORTA_DO_LOGIN = 443

/** A porta da API e do sync. */
internal const val PORTA_DA_API = 8443

fun main(args: Array<String>) {
    val pasta = File(args.getOrNull(0) ?: System.getenv("NORMETRA_SUBSTITUTO_PASTA") ?: "target/substituto")
    val ip = args.getOrNull(1) ?: System.getenv("NORMETRA_SUBSTITUTO_IP") ?: "127.0.0.1"
    val arquivoDeDados = File(args.getOrNull(2) ?: System.getenv("NORMETRA_SUBSTITUTO_DADOS") ?: "stubs/server/dados.json")
    pasta.mkdirs()

    val dados = Dados.ler(arquivoDeDados)
    val armazem = Armazem.abrir(pasta) { escrita ->
        escrita.estado.segredo = Tokens.novoSegredo()
        dados.semear(escrita)
    }
    val servidor = Servidor(armazem, dados, Tokens(armazem.ler { segredo }, dados.rede.projectId), pasta)
    val loja = Certificados.lojaDoServidor(pasta, ip)
    Certificados.hosts(pasta, ip)
    // O que o app precisa saber deste projeto do Firebase, para o iniciar.sh.
    File(pasta, "app.env").writeText(
        "NORMETRA_FIREBASE_API_KEY=${dados.rede.apiKey}\nNORMETRA_FIREBASE_PROJECT_ID=${dados.rede.projectId}\n",
    )
    val login = LoginFirebase(servidor)

    embeddedServer(
        Netty,
        configure = {
            for (porta in listOf(PORTA_DO_LOGIN, PORTA_DA_API)) {
                sslConnector(loja, APELIDO, { SENHA_DAS_LOJAS.toCharArray() }, { SENHA_DAS_LOJAS.toCharArray() }) {
                    host = ip
                    port = porta
                }
            }
        },
    ) {
        routing {
            login.rotas(this)
            rotasDaSessao(servidor)
            rotasDoUpload(servidor)
            rotasDaUnidade(servidor)
            rotasDosDocumentos(servidor)
            rotasDaVistoria(servidor)
            servicoDeSync(servidor)
            rotasDoPainel(servidor)
        }
        println("Substituto no ar em $ip (login :$PORTA_DO_LOGIN, API e sync :$PORTA_DA_API), pasta ${pasta.absolutePath}")
    }.start(wait = true)
}
