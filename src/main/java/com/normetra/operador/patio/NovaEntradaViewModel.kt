package com.normetra.operador.patio

private const val IMPRIMIR = "Imprimir ticket"
private const val IMPRIMIR_DE_NOVO = "Imprimir de novo"
/**
 * Ends with a space so the plate can follow directly.
 */
private const val PLACA_NO_PATIO = "Esta placa já está no pátio: "
private const val NAO_REGISTRA_DE_NOVO = "Não é possível registrar de novo."

const val ENTRADA_COM_BAIXA =
    "Mensalista: entrada registrada com baixa. Na saída, é só liberar."
