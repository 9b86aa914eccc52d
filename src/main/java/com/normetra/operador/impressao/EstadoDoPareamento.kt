package com.normetra.operador.impressao

/** O que a tela de pareamento mostra. */
data class EstadoDoPareamento(
    val pareado: WindowsNaTela? = null,
    val endereco: String = "",
    val codigo: String = "",
    val pareando: Boolean = false,
    val erro: String? = null,
    val mensagem: String? = null,
    val padraoDaUnidade: String? = null,
    val computadores: List<ComputadorComImpressora> = emptyList(),
    // A escolha que está valendo; nula quando nada foi escolhido.
    val escolha: EscolhaDoWindows? = null,
) {
    /**
     * Stays false while a pairing runs, so a second one cannot start over it.
     */
    val podeParear: Boolean get() = !pareando

    // Há um Windows escolhido, mas nenhum pareado.
    val semQr: Boolean get() = pareado == null && escolha != null

    // Trocar de Windows só faz sentido com mais de um para escolher.
    val podeTrocar: Boolean get() = computadores.size > 1

    // A escolha dita, para pôr na tela sob o nome do Windows.
    val comoFoiEscolhido: String?
        get() = escolha?.let {
            if (it.pelaPessoa) "Escolhido por você." else "Escolhido automaticamente."
        }

    // Onde o ticket vai.
    val destino: String
        get() = when {
            // Pairing wins over the choice, so a paired Windows is named even when a different one
            // was chosen.
            pareado != null ->
                "O ticket vai direto ao Windows ${pareado.nome} pela rede da unidade e, sem resposta, pela internet."
            escolha != null -> {
                val c = escolha.computador
                "O ticket vai direto ao Windows ${c.nome} (${c.impressora}) pela rede da unidade e, sem resposta, pela internet."
            }
            // The unit default is shown only when there is neither a pairing nor a choice, and
            // then only the internet route is offered.
            padraoDaUnidade != null ->
                "Sem pareamento, o ticket vai pela internet ao Windows $padraoDaUnidade."
            else ->
                "Nenhum Windows da unidade está imprimindo os tickets dos celulares: marque \"Imprimir os tickets dos celulares\" no F9 do Windows."
        }
}
