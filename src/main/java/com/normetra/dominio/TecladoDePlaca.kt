package com.normetra.dominio

/**
 * O teclado digitável da placa.
 *
 * Ele sabe se cada tecla vale, pelo motor de [Placa]. Tudo imutável: digitar
 * uma tecla volta um teclado novo, pronto pra outra entrada.
 */
data class TecladoDePlaca(
    val caracteres: List<Char?> = List(7) { null },
    val posicao: Int = 0,
) {
    /** Os sete lugares preenchidos: a placa inteira. */
    val completa: Boolean get() = caracteres.all { it != null }

    /** A placa, já completa. */
    val placa: String? get() =
        caracteres.joinToString("").takeIf { completa }

    /** O formato, decidido pela quinta tecla (índice 4). */
    val formato: FormatoDePlaca? get() =
        caracteres[4]?.let(Placa::formatoPelaQuintaPosicao)

    /**
     * O que cabe no lugar que está recebendo, antes mesmo de digitar.
     * `null` quando a posição não tem símbolos.
     */
    val teclas: SimbolosDaPosicao? get() = Placa.simbolosDa(posicao)

    // When the position has no symbols, every key is refused, so teclar gives back the same
    // keyboard.
    fun aceita(tecla: Char): Boolean = tecla in (teclas?.aceitos ?: return false)

    /** Grava a tecla e anda. Se não cabia nada, volta o mesmo, sem estrago. */
    fun teclar(tecla: Char): TecladoDePlaca =
        if (!aceita(tecla)) this
        else copy(
            caracteres = caracteres.toMutableList().also { it[posicao] = tecla },
            posicao = primeiraVazia(caracteres.toMutableList().also { it[posicao] = tecla }),
        )

    /**
     * Apaga e volta uma. Se o lugar do cursor está vazio ou já passou do fim,
     * apaga o anterior. Sem nada pra apagar, não mexe.
     */
    fun apagar(): TecladoDePlaca {
        // After the last key the cursor sits at 7, one past the end, so the index check must come
        // before reading caracteres; from there it clears index 6.
        val alvo = when {
            posicao < 7 && caracteres[posicao] != null -> posicao
            else -> posicao - 1
        }
        // The target only falls to -1 at position 0 with that slot empty.
        if (alvo < 0) return this
        return copy(
            caracteres = caracteres.toMutableList().also { it[alvo] = null },
            posicao = alvo,
        )
    }

    /** Zera tudo e volta o cursor pro começo. */
    fun limpar(): TecladoDePlaca = TecladoDePlaca()

    /**
     * Vai pro lugar indicado, se deixar. Não se pula por cima do vazio: um índice
     * maior que a primeira vazia não vale, então a placa fica digitada em ordem.
     * Mexer num lugar já preenchido também vale: é ali que a placa se corrige.
     */
    fun irPara(indice: Int): TecladoDePlaca {
        // An index outside 0..6 leaves the keyboard as it is.
        if (indice !in caracteres.indices) return this
        val permitida = caracteres[indice] != null || indice == primeiraVazia(caracteres)
        return if (permitida) copy(posicao = indice) else this
    }

    // With no empty slot this gives 7. Since teclar moves to the first gap, fixing index 2 while
    // index 3 is still empty jumps the cursor to 3.
    private fun primeiraVazia(lista: List<Char?>): Int =
        lista.indexOf(null).takeIf { it >= 0 } ?: 7
}
