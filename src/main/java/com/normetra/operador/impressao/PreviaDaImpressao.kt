package com.normetra.operador.impressao

/**
 * O que o aparelho "imprime" na prévia: os bytes que sairiam da impressora,
 * lidos como ESC/POS.
 */
fun previaDoEscPos(bytes: ByteArray): List<ItemDaPrevia> = LeitorDoEscPos(bytes).ler()

private const val FONTE_B = 1

/**
 * The low four bits (0x0F) of the size byte set the height, and the high four (0xF0) set the
 * width.
 */
private const val BITS_DA_ALTURA = 15

private const val BITS_DA_LARGURA = 240

// ESC 2: o espaço padrão entre linhas, até um ESC 3 mudá-lo.
private const val ESPACO_PADRAO_ENTRE_LINHAS = 30
