package com.normetra.operador.recibo

import com.normetra.ticket.TomadorDoRecibo

/**
 * Tenta o recibo no aparelho e cai no servidor quando o aparelho nao sabe montá-lo.
 */
class RecibosComServidor(
    private val local: ReciboLocal,
    private val servidor: ReciboNoServidor,
) : RecibosDaEstadia {

    /**
     * The device is asked first. SemBaixa never reaches the server, and Completo calls it only for
     * a missing customer.
     */
    override suspend fun buscar(estadiaId: String): BuscaDoRecibo = when (val noAparelho = local.ler(estadiaId)) {
        is ReciboNoAparelho.Completo -> {
            val recibo = DadosDoRecibo(
                estadiaId = estadiaId,
                estadiaNoAparelho = true,
                conteudo = noAparelho.conteudo,
                tomador = noAparelho.tomador,
            )
            BuscaDoRecibo.Achado(comOClienteDoServidor(recibo))
        }
        ReciboNoAparelho.SemBaixa ->
            BuscaDoRecibo.Indisponivel("Esta estadia não tem pagamento registrado para emitir recibo.")
        is ReciboNoAparelho.SemCobranca -> {
            // The content comes from the server, but estadiaNoAparelho is forced true, so
            // gravarTomador saves on the device.
            val doServidor = servidor.buscar(estadiaId)
            if (doServidor is BuscaDoRecibo.Achado) {
                // O conteudo sai do servidor; o CPF ou CNPJ gravado no aparelho ganha, se houver.
                BuscaDoRecibo.Achado(
                    doServidor.dados.copy(
                        estadiaNoAparelho = true,
                        tomador = if (noAparelho.tomador.vazio) doServidor.dados.tomador else noAparelho.tomador,
                    ),
                )
            } else {
                // Any result that is not Achado passes through unchanged.
                doServidor
            }
        }
        ReciboNoAparelho.Fora -> servidor.buscar(estadiaId)
    }

    /**
     * Completa com o nome e o CPF ou CNPJ do servidor quando o recibo do aparelho nao os tem.
     * Se o servidor nao responder, o recibo sai sem eles, com um aviso.
     */
    private suspend fun comOClienteDoServidor(dados: DadosDoRecibo): DadosDoRecibo {
        if (!dados.tomador.vazio) return dados
        // The offline warning relies on an exact match with this motivo text; any other wording
        // gets the generic warning.
        return when (val doServidor = servidor.buscar(dados.estadiaId)) {
            is BuscaDoRecibo.Achado -> dados.copy(
                tomador = doServidor.dados.tomador,
            )
            is BuscaDoRecibo.Indisponivel -> dados.copy(
                avisoDoCliente = if (doServidor.motivo == "Sem internet: o recibo desta estadia precisa da conexão para ser montado.") {
                    "Sem internet: o recibo sai sem o nome e o CPF ou CNPJ do cliente."
                } else {
                    "O servidor não mandou o nome e o CPF ou CNPJ do cliente: o recibo sai sem eles."
                },
            )
        }
    }

    /**
     * The store is chosen by estadiaNoAparelho, so it must match where buscar found the stay.
     */
    override suspend fun gravarTomador(dados: DadosDoRecibo, tomador: TomadorDoRecibo): String? =
        if (dados.estadiaNoAparelho) {
            local.gravarTomador(dados.estadiaId, tomador)
        } else {
            servidor.gravarTomador(dados.estadiaId, tomador)
        }
}
