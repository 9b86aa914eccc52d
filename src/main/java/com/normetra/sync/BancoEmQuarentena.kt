package com.normetra.sync

/**
 * O banco cifrado que ficou sem chave e foi guardado com o nome [arquivo], junto com a última
 * contagem guardada da fila ([pendentes]), ou `null` quando não havia contagem.
 */
class BancoEmQuarentena(
    val arquivo: String,
    val pendentes: PendentesDaFila?,
) {
    /** O que a tela diz sobre o banco guardado. */
    val texto: String
        get() = "O banco anterior deste computador não pôde ser aberto sem a chave e foi guardado, " +
            "sem nada apagado, como $arquivo." +
            (pendentes?.let { " Na última contagem, havia ${it.texto}." } ?: "")

    /** O mesmo aviso, para ficar gravado no banco novo; de dinheiro quando havia pagamento esperando. */
    val aviso: AvisoGuardado
        get() = AvisoGuardado(
            id = "quarentena:$arquivo",
            texto = texto,
            tabela = null,
            dinheiro = (pendentes?.pagamentos ?: 0) > 0,
        )
}
