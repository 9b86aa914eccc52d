package com.normetra.operador.impressao.redelocal

import com.normetra.cripto.Cripto
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * O código de pareamento, em memória — e só em memória.
 *
 * **1. O código nunca é gravado:** vive numa variável até o pareamento se dar
 * ou alguém o mandar embora com [fechar].
 *
 * **2. [TENTATIVAS] erros e ele morre.** Cada recusa do aperto de mãos conta
 * como um erro; ao quinto, o código é fechado. Vale por [VALIDADE].
 *
 * **3. Só há um de cada vez.** Um código novo *substitui* o anterior.
 *
 * O relógio chega de fora, em [agora].
 */
public class SessaoDePareamento(
    private val agora: () -> Instant,
    private val sortearCodigo: () -> String = { CodigoDoPareamento.sortear() },
    private val sortearSal: () -> ByteArray = { Cripto.bytesAleatorios(BYTES_DO_SAL) },
) {

    private var aberto: PareamentoAberto? = null
    private var erros = 0

    private val naTela = MutableStateFlow<CodigoAberto?>(null)

    /** O que a tela desenha: `null` é nenhum código aberto. */
    public val codigo: StateFlow<CodigoAberto?> = naTela.asStateFlow()

    /**
     * Abre uma janela nova. Se já havia uma, o código dela **morre**.
     */
    public fun abrir(): CodigoAberto {
        val numero = sortearCodigo()
        val sal = sortearSal()

        val novo = PareamentoAberto(
            codigo = CodigoAberto(
                codigo = numero,
                // A contagem é contra o relógio recebido em [agora].
                validoAte = agora() + VALIDADE,
            ),
            sal = sal,
            chave = CodigoDoPareamento.chave(numero, sal),
        )

        aberto = novo
        // Um código novo recomeça a contagem de erros.
        erros = 0
        // The screen sees the new code only after the old one is replaced and the count is reset.
        naTela.value = novo.codigo
        return novo.codigo
    }

    /**
     * O código aberto, se é que ainda há um. Um código vencido é fechado aqui,
     * comparando a validade com a hora de *agora*.
     */
    public fun atual(): PareamentoAberto? {
        val aberto = this.aberto ?: return null
        // `>=` makes a code dead at exactly its validoAte instant: opened at t, a check at t + 10
        // minutes already closes it.
        if (agora() >= aberto.codigo.validoAte) fechar()
        // Reads the field, not the local copy, so an expired code returns null.
        return this.aberto
    }

    /** O par recusou o aperto de mãos. [TENTATIVAS] erros e o código morre. */
    public fun errou() {
        // Only abrir resets the count; fechar leaves it as it is.
        erros++
        if (erros >= TENTATIVAS) fechar()
    }

    /** Descarta o código aberto e limpa a tela. */
    public fun fechar() {
        aberto = null
        naTela.value = null
    }

    public companion object {

        /** Quanto tempo um código aberto vale: 10 minutos. */
        public val VALIDADE: Duration = 10.minutes

        /**
         * The fifth refused handshake on the same code closes it.
         */
        public const val TENTATIVAS: Int = 5

        /** Tamanho do sal sorteado para cada código, em bytes. */
        public const val BYTES_DO_SAL: Int = 16
    }
}
