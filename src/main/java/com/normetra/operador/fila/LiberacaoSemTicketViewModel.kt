package com.normetra.operador.fila

/** Os avisos da liberação sem ticket. */
private const val FALTA_O_DOCUMENTO = "Informe o número do documento do condutor."

private const val FALTA_A_FOTO_DO_DOCUMENTO = "Fotografe o documento do condutor."

private const val FALTA_O_CRLV = "Informe o número do CRLV."

private const val FALTA_A_FOTO_DO_CRLV = "Fotografe o CRLV."

private const val FALTA_A_PLACA = "Digite a placa que está no CRLV."

private const val PLACA_DIFERENTE =
    "A placa do CRLV não é a do veículo: a liberação sem ticket exige o CRLV deste carro."

/**
 * The release is refused while the charge is open; payment goes through the exit screen.
 */
private const val COBRANCA_EM_ABERTO =
    "A estadia tem cobrança em aberto: receba pela tela de saída antes de liberar sem ticket."

private const val FOTOS_NAO_GUARDADAS =
    "Não foi possível guardar as fotos no aparelho. Tente de novo."

/**
 * Same text as MensagensDaFila gives for EstadiaForaDoPatio; keep both alike.
 */
private const val ESTADIA_FORA_DO_PATIO = "Este veículo não está mais no pátio."
