package com.normetra.operador.impressao.redelocal

import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

private const val SEM_PESO = 0
private const val SEM_PRIORIDADE = 0

/**
 * Anuncia o servidor de impressão na rede local.
 *
 * O tipo e o texto vêm de [AnuncioDaRedeLocal]. A forma de anunciar entra de fora — o jmDNS por
 * padrão, outra coisa no teste.
 *
 * @property windowsId o nome do serviço anunciado; vai também no texto do anúncio.
 * @property unidadeId em qual unidade o Windows opera.
 * @property porta a porta anunciada.
 */
class AnuncioNaRedeLocal(
    private val windowsId: String,
    private val unidadeId: String,
    private val porta: Int = 47680,
    private val criar: (InetAddress) -> JmDNS = { JmDNS.create(it, windowsId) },
) {
    private var atual: JmDNS? = null

    /**
     * Anuncia o serviço no [endereco] da rede local.
     *
     * Troca um registro que já exista, e sem endereço não anuncia nada.
     */
    fun anunciar(endereco: String?) {
        // Closing first means a repeated call never leaves two registrations open, and a null
        // address ends with nothing announced.
        parar()
        endereco ?: return
        // If the address does not resolve, the exception escapes with the earlier announcement
        // already closed.
        val novo = criar(InetAddress.getByName(endereco))
        // Stored before registering, so if registerService throws, parar still closes this
        // instance.
        atual = novo
        novo.registerService(
            ServiceInfo.create(
                AnuncioDaRedeLocal.TIPO + "." + AnuncioDaRedeLocal.DOMINIO,
                windowsId,
                porta,
                SEM_PESO,
                SEM_PRIORIDADE,
                AnuncioDaRedeLocal.txt(windowsId, unidadeId),
            ),
        )
    }

    /** Tira o anúncio do ar. */
    fun parar() {
        atual?.close()
        atual = null
    }
}
