package com.normetra.windows.ui

import com.normetra.dados.ValidacaoDaEntrega

// Mensagem da tela de entrega conforme a forma de validação.
fun conferenciaDaEntrega(validacao: ValidacaoDaEntrega): String = if (validacao == ValidacaoDaEntrega.QR) {
    "QR do ticket conferido. A entrega só é gravada ao tocar em Entregar."
} else {
    "Confira o código de retirada com o ticket do cliente."
}
