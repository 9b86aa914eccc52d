package com.normetra.operador.saida

private const val ABRIR_CAIXA =
    "Abrir caixa"

private const val VER_CAIXA =
    "Ver caixa"

/**
 * Used when charge, payment and exit all wait to upload. The next message covers the exit alone.
 */
private const val TUDO_SOBE =
    "A cobrança, o pagamento e a saída sobem para o servidor assim que houver conexão."

private const val SO_A_SAIDA_SOBE =
    "A saída sobe para o servidor assim que houver conexão."

private const val ERRO_AO_GRAVAR =
    "Não foi possível gravar a saída no aparelho. Tente de novo."

private const val RECEBIDO_MENOR =
    "O valor recebido é menor que o total."

private const val VALOR_MUDOU =
    "O valor mudou. Confira e confirme de novo."

private const val INFORME_A_PARTE =
    "Digite o valor desta parte."

private const val PARTE_ACIMA_DO_RESTANTE =
    "O valor passa do que falta receber."

private const val PARTES_COMPLETAS =
    "O total já foi recebido. Remova uma parte para mudar."

private const val FALTA_RECEBER =
    "Ainda falta receber parte do total."

private const val ENTREGUE =
    "Veículo entregue ao cliente."

/**
 * Ends with a colon and space so the failure detail can be appended right after it.
 */
private const val ENTREGA_NAO_GRAVADA =
    "Saída registrada, mas a entrega não foi gravada: "

private const val RETIRADA_NAO_GRAVADA =
    "Pagamento registrado, mas o pedido de retirada não foi gravado: "

private const val ESCOLHA_O_DESTINO =
    "Escolha se o cliente já está com o carro ou se é preciso buscá-lo."

/**
 * This and the next message cover the two sides of a training-mode mismatch between the stay and
 * the open cash register.
 */
private const val ESTADIA_DE_TREINAMENTO =
    "Estadia registrada no modo treinamento: receba com o caixa aberto no modo treinamento."

private const val ESTADIA_FORA_DO_TREINAMENTO =
    "Estadia registrada fora do modo treinamento: receba com o caixa aberto fora do modo treinamento."

private const val NAO_RECEBA =
    "A cobrança não foi registrada: esta estadia foi encerrada ou cancelada em outro aparelho. " +
        "Não receba o valor; se já recebeu, devolva ou registre no caixa."

/**
 * Etapa mostrada quando a estadia foi encerrada ou cancelada em outro aparelho:
 * a cobrança não foi registrada e o valor não deve ser recebido.
 */
internal val NAO_RECEBA_NA_TELA = EtapaDaSaida.Impedida(
    NAO_RECEBA,
    true,
)

/**
 * Emite recibo a saída já paga ou concluída, salvo quando a baixa foi feita na entrada.
 */
val EtapaDaSaida.emiteRecibo: Boolean
    get() = when (this) {
        is EtapaDaSaida.JaPaga -> !this.baixaNaEntrada
        is EtapaDaSaida.Concluida -> !this.baixaNaEntrada
        else -> false
    }
