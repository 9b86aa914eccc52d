package com.normetra.operador.impressao.redelocal

/**
 * Junta os anúncios da rede local deste Windows ([windowsId]) e os endereços IPv4 que eles resolvem.
 * Não fala com a rede: quem faz a descoberta chama [achou] e [resolveu]. O mesmo endereço só entra
 * uma vez.
 */
class ColetaDoAnuncio(val windowsId: String) {

    /**
     * vistos never shrinks, so a service announced again after resolving is ignored.
     */
    private val vistos = LinkedHashSet<String>()
    private val pendentes = LinkedHashSet<String>()
    private val achados = ArrayList<EnderecoNaRede>()

    val enderecos: List<EnderecoNaRede> get() = achados.toList()

    /**
     * `true` se o serviço é deste Windows e ainda não foi visto: então ele fica pendente de resolução.
     */
    fun achou(servico: String, txt: Map<String, String>): Boolean {
        if (AnuncioDaRedeLocal.windowsDoTxt(txt) != windowsId) return false
        if (!vistos.add(servico)) return false
        pendentes += servico
        return true
    }

    /** Registra o endereço IPv4 de um serviço pendente; sem IPv4, o serviço só deixa de ser pendente. */
    fun resolveu(servico: String, endereco: String?, porta: Int) {
        // A resolution for a service that is not pending, or that already resolved, is dropped.
        if (!pendentes.remove(servico)) return
        val ipv4 = endereco?.let(EnderecoNaRede::ipv4) ?: return
        val achado = EnderecoNaRede(ipv4, porta)
        // Two services resolving to the same address and port count once.
        if (achado !in achados) achados += achado
    }

    /** Já há um endereço e nenhum serviço falta resolver. */
    val terminou: Boolean get() = achados.isNotEmpty() && pendentes.isEmpty()
}
