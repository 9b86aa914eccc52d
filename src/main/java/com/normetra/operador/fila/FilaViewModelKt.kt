@file:JvmName("FilaViewModelKt")

package com.normetra.operador.fila

import com.normetra.dados.StatusDoPedido

// O aviso quando a estadia do pedido não está mais no banco deste aparelho.
const val ESTADIA_FORA_DO_APARELHO =
    "A estadia não está mais no aparelho: não dá para conferir o pagamento."

// As ações que levam o pedido adiante a partir de cada estado.
internal val ETAPA_SEGUINTE = mapOf(
    StatusDoPedido.SOLICITADO to listOf(AcaoDoPedido.ACEITAR),
    StatusDoPedido.ACEITO to listOf(AcaoDoPedido.A_CAMINHO),
    StatusDoPedido.A_CAMINHO to listOf(AcaoDoPedido.PRONTO),
    // Pronto: dá para entregar ou ler o ticket.
    StatusDoPedido.PRONTO to listOf(AcaoDoPedido.ENTREGAR, AcaoDoPedido.LER_TICKET),
)
