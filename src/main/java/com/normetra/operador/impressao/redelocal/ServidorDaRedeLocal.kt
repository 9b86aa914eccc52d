package com.normetra.operador.impressao.redelocal

import com.normetra.operador.impressao.MotivoDaRecusa
import com.normetra.operador.impressao.PedidoRecusado
import kotlin.time.Instant

private const val GET = "GET"
private const val POST = "POST"
private const val OK = 200
private const val PEDIDO_INVALIDO = 400
private const val NAO_AUTORIZADO = 401
private const val NAO_ENCONTRADO = 404

private fun erro(status: Int, motivo: String): RespostaDaRedeLocal =
    RespostaDaRedeLocal(status, """{"erro":"$motivo"}""")

/**
 * Only PEDIDO_INVALIDO answers 400. Every other refusal reason, including any new one, answers
 * 401.
 */
private fun erro(motivo: MotivoDaRecusa): RespostaDaRedeLocal = erro(
    status = if (motivo == MotivoDaRecusa.PEDIDO_INVALIDO) PEDIDO_INVALIDO else NAO_AUTORIZADO,
    motivo = motivo.valor,
)

// Atende UMA requisição do celular na rede local: convite, pareamento, impressão e ping.
// Puro, sem sockets nem Android. A recusa sai com motivo.
class ServidorDaRedeLocal(
    // Os dados deste posto, lidos de novo a cada resposta.
    private val windows: () -> WindowsDaRedeLocal,
    private val sessao: SessaoDePareamento,
    private val celulares: CelularesPareados,
    // Imprime o pedido e devolve a resposta a mandar ao celular.
    private val imprimir: suspend (PedidoPelaRedeLocal) -> RespostaDaImpressaoNaRede,
    private val recusado: suspend (PedidoRecusado) -> Unit,
    private val agora: () -> Instant,
    // A chave POR APARELHO do celular pareado, ou `null` quando não há: aí o pedido é recusado.
    private val chaveDoCelular: suspend (celularId: String) -> ByteArray?,
    // A semente PRIVADA deste posto, usada para assinar as respostas pelo aparelho.
    private val semente: () -> ByteArray,
) {
    /**
     * Encaminha a requisição pela rota (método e caminho); rota desconhecida dá 404.
     */
    suspend fun atender(requisicao: RequisicaoDaRedeLocal): RespostaDaRedeLocal {
        // Method and path must match exactly: a different case or a trailing slash falls into 404.
        val rota = requisicao.metodo to requisicao.caminho
        return when (rota) {
            ("GET" to "/v1/pareamento") -> convite()
            ("POST" to "/v1/parear") -> parear(requisicao)
            ("POST" to "/v1/imprimir") -> imprimirPedido(requisicao)
            ("POST" to "/v1/ping") -> ping(requisicao)
            else -> erro(404, "rota_desconhecida")
        }
    }

    // O CONVITE: só existe com um pareamento aberto; sem ele, 404 e nada do posto.
    private fun convite(): RespostaDaRedeLocal {
        val aberto = sessao.atual() ?: return erro(404, "sem_pareamento")
        // Posto data is read only after an open session is confirmed.
        val eu = windows()
        return RespostaDaRedeLocal(
            status = 200,
            corpo = ConviteDaRedeLocal(windowsId = eu.id, windowsNome = eu.nome, sal = aberto.sal).paraJson(),
        )
    }

    /**
     * Só pareia quem assinou o pedido com a chave do pareamento aberto. A resposta volta
     * assinada com essa MESMA chave, para o celular conferir que o código estava certo.
     */
    private fun parear(requisicao: RequisicaoDaRedeLocal): RespostaDaRedeLocal {
        val aberto = sessao.atual() ?: return erro(404, "sem_pareamento")
        val confere = AssinaturaDaRedeLocal.confere(
            chave = aberto.chave,
            corpo = requisicao.corpo,
            assinatura = requisicao.cabecalho("X-Normetra-Assinatura"),
        )
        if (!confere) {
            // Conta a tentativa errada na sessão.
            sessao.errou()
            return erro(401, "codigo_errado")
        }
        // A correctly signed but unreadable body returns an error without counting an attempt, and
        // the session stays open for a retry.
        val pedido = PedidoDePareamento.deJson(requisicao.corpo) ?: return erro(MotivoDaRecusa.PEDIDO_INVALIDO)
        // The phone is stored before the session closes, so a failure here leaves the window open.
        celulares.parear(
            CelularPareado(celularId = pedido.celularId, nome = pedido.celularNome, pareadoEm = agora()),
            chave = aberto.chave,
        )
        // ANTES da resposta sair: a janela vale para um pareamento só.
        sessao.fechar()
        val eu = windows()
        // Assinada com a MESMA chave que acabou de selar o pareamento.
        return assinada(
            AssinaturaPeloPareamento(aberto.chave),
            PareamentoAceito(windowsId = eu.id, windowsNome = eu.nome).paraJson(),
        )
    }

    /**
     * O comando que GASTA PAPEL: só depois de conferida a assinatura do celular, e só para
     * pedido do próprio celular. Toda recusa é avisada.
     */
    private suspend fun imprimirPedido(requisicao: RequisicaoDaRedeLocal): RespostaDaRedeLocal =
        doCelular(requisicao, { motivo -> recusarPedido(requisicao, motivo) }) { celularId, forma ->
            val pedido = PedidoPelaRedeLocal.deJson(requisicao.corpo)
            // O corpo tem que ser DESTE celular.
            if (pedido == null || pedido.celularId != celularId) {
                // A body naming another phone is refused and reported, even though the signature
                // itself checked out.
                recusarPedido(requisicao, MotivoDaRecusa.PEDIDO_INVALIDO)
            } else {
                val resposta = imprimir(pedido)
                assinada(forma, resposta.paraJson())
            }
        }

    // Avisa a recusa, com o que der para ler do corpo, e responde o erro do motivo.
    private suspend fun recusarPedido(
        requisicao: RequisicaoDaRedeLocal,
        motivo: MotivoDaRecusa,
    ): RespostaDaRedeLocal {
        // The body is parsed again because refusals can come before any parsing. Every field may
        // be null, including the phone id from the header.
        val pedido = PedidoPelaRedeLocal.deJson(requisicao.corpo)
        recusado(
            PedidoRecusado(
                pedidoId = pedido?.pedidoId,
                celularId = requisicao.cabecalho("X-Normetra-Celular"),
                motivo = motivo,
                recusadoEm = agora(),
                placa = pedido?.ticket?.placa,
                numeroTicket = pedido?.ticket?.numero,
            ),
        )
        return erro(motivo)
    }

    /**
     * O ping CONFERE a assinatura do celular e ECOA o desafio, assinado, com o id deste posto.
     */
    private suspend fun ping(requisicao: RequisicaoDaRedeLocal): RespostaDaRedeLocal = doCelular(
        requisicao,
        { motivo -> erro(motivo) },
    ) { celularId, forma ->
        val pedido = PedidoDePing.deJson(requisicao.corpo)
        if (pedido == null || pedido.celularId != celularId) {
            // Ping refusals only answer with the error and are never reported through recusado.
            erro(MotivoDaRecusa.PEDIDO_INVALIDO)
        } else {
            // The challenge is echoed unchanged, so the phone can match this reply to its own
            // ping.
            assinada(forma, RespostaDoPing(windowsId = windows().id, desafio = pedido.desafio).paraJson())
        }
    }

    /**
     * A PORTA DE ENTRADA compartilhada dos comandos de depois do pareamento: cabeçalho do
     * celular, forma da assinatura, confere, tudo ANTES do corpo ser lido.
     */
    private suspend fun doCelular(
        requisicao: RequisicaoDaRedeLocal,
        recusar: suspend (MotivoDaRecusa) -> RespostaDaRedeLocal,
        atender: suspend (celularId: String, forma: FormaDaAssinatura) -> RespostaDaRedeLocal,
    ): RespostaDaRedeLocal {
        val celularId = requisicao.cabecalho("X-Normetra-Celular")
            ?: return recusar(MotivoDaRecusa.NAO_PAREADO)
        // An unknown phone and a missing key both refuse the same way as a missing header.
        val forma = formaDoPedido(requisicao, celularId)
            ?: return recusar(MotivoDaRecusa.NAO_PAREADO)
        // The header read depends on the chosen form, so each form checks only its own header.
        // Nothing from the body is parsed before this passes.
        if (!forma.confere(requisicao.corpo, requisicao.cabecalho(forma.cabecalho))) {
            return recusar(MotivoDaRecusa.ASSINATURA_INVALIDA)
        }
        return atender(celularId, forma)
    }

    // Só o cabeçalho do aparelho (sem o do pareamento) pede a chave POR APARELHO; qualquer
    // outro caso confere pela chave do pareamento. Sem chave, `null`.
    private suspend fun formaDoPedido(
        requisicao: RequisicaoDaRedeLocal,
        celularId: String,
    ): FormaDaAssinatura? {
        // When both signature headers arrive, the pairing key wins. Only the device header alone
        // selects the per-device key.
        val peloAparelho = requisicao.cabecalho("X-Normetra-Assinatura-Aparelho") != null &&
            requisicao.cabecalho("X-Normetra-Assinatura") == null
        if (!peloAparelho) {
            // Pela chave do pareamento.
            return celulares.chave(celularId)
                ?.let { chave -> AssinaturaPeloPareamento(chave) }
        }
        // With no per-device key for this phone, the result is null and the caller refuses with
        // NAO_PAREADO rather than falling back to the pairing key.
        val chave = chaveDoCelular(celularId) ?: return null
        return AssinaturaPeloAparelho(semente = semente(), chavePublicaDoOutro = chave)
    }

    // Resposta 200 assinada pela MESMA forma que conferiu o pedido, com o cabeçalho dessa forma.
    private fun assinada(forma: FormaDaAssinatura, corpo: String): RespostaDaRedeLocal =
        RespostaDaRedeLocal(status = 200, corpo = corpo, assinatura = forma.assinar(corpo), cabecalhoDaAssinatura = forma.cabecalho)
}
