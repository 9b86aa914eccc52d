@file:JvmName("EscolhaDaImpressoraViewModelKt")

package com.normetra.operador.impressao

internal const val ERRO_AO_PUBLICAR =
    "Não foi possível avisar os celulares da unidade sobre esta impressora. Escolha de novo."

/** A impressora guardada vem com o IP e a porta ja preenchidos, para nao precisar anotar de novo. */
internal fun estadoInicial(escolhida: ImpressoraConhecida?): EstadoDaEscolhaDaImpressora {
    val estado = EstadoDaEscolhaDaImpressora(escolhida = escolhida)
    if (escolhida != null) {
        // Only ids that EnderecoDeRede.doId recognizes prefill IP and port. Any other saved
        // printer leaves both fields at their defaults.
        EnderecoDeRede.doId(escolhida.id)?.let { rede ->
            return estado.copy(ipDaRede = rede.ip, portaDaRede = rede.porta.toString())
        }
    }
    return estado
}
