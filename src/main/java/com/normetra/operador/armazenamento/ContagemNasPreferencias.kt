package com.normetra.operador.armazenamento

import com.normetra.sync.ContagemGuardadaDaFila
import com.normetra.sync.PendentesDaFila

/**
 * A [ContagemGuardadaDaFila] real: grava as duas contagens em [CHAVE_DA_CONTAGEM], separadas por um espaço,
 * pelo [Preferencias].
 */
class ContagemNasPreferencias(
    private val preferencias: Preferencias,
) : ContagemGuardadaDaFila {
    override fun ler(): PendentesDaFila? {
        // Missing text splits to one empty piece and yields no numbers. Non-numeric pieces are
        // dropped, so "5 2" reads as 5 operations and 2 payments.
        val numeros =
            preferencias.ler(CHAVE_DA_CONTAGEM)
                .orEmpty()
                .split(SEPARADOR)
                .mapNotNull(String::toIntOrNull)
        // Contagem ausente, incompleta ou ilegível é lida como nenhuma.
        return if (numeros.size == NUMEROS_DA_CONTAGEM) PendentesDaFila(numeros[0], numeros[1]) else null
    }

    override fun gravar(pendentes: PendentesDaFila) {
        // Operations first, then payments, matching the order ler expects.
        preferencias.gravar(CHAVE_DA_CONTAGEM, "${pendentes.operacoes}$SEPARADOR${pendentes.pagamentos}")
    }
}

private const val CHAVE_DA_CONTAGEM = "contagem_da_fila"
private const val SEPARADOR = " "

/** Dois números, operações primeiro e pagamentos depois — a ordem que [ContagemNasPreferencias] grava. */
private const val NUMEROS_DA_CONTAGEM = 2
