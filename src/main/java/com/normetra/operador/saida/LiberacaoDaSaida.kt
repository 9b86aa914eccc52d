package com.normetra.operador.saida

import com.normetra.operador.caixa.ImpedimentoDoCaixa

/**
 * A liberação de SAÍDA: se o operador pode registrar a saída agora e, se não,
 * o motivo ([aviso]) para a tela mostrar.
 *
 * [acaoDoCaixa]: o texto da ação sugerida no caixa. `null` quando a causa não
 * se resolve no caixa (rede somente leitura, sem permissão).
 */
enum class LiberacaoDaSaida(val aviso: String?, val acaoDoCaixa: String?) {
    /** Esperando a verificação do caixa. */
    VERIFICANDO(null, null),

    /** Pode sair com cobrança. */
    LIBERADA(null, null),

    /** A rede está só-leitura. */
    SOMENTE_LEITURA("Rede em modo somente leitura. Saídas com cobrança estão bloqueadas.", null),

    /** O papel deste operador na unidade não permite a saída. */
    SEM_PERMISSAO("Seu papel nesta unidade não permite registrar saída e receber em dinheiro.", null),

    /** Ninguém abriu o caixa deste aparelho. */
    SEM_CAIXA("Abra o caixa deste aparelho para receber o pagamento.", "Abrir caixa"),

    /** O caixa do aparelho foi aberto por outro operador. */
    CAIXA_DE_OUTRO_OPERADOR(
        "O caixa deste aparelho é de outro operador. Feche-o e abra o seu para receber.",
        "Abrir caixa",
    ),

    /** O mesmo operador tem o caixa aberto em outro aparelho. */
    CAIXA_EM_OUTRO_APARELHO(
        "Seu caixa está aberto em outro aparelho. Só pode haver um caixa aberto por " +
            "operador: feche-o lá para receber neste aparelho.",
        "Ver caixa",
    ),

    /** O caixa do aparelho foi aberto no outro modo (treinamento ou normal). */
    CAIXA_DE_OUTRO_MODO(
        "O caixa deste aparelho foi aberto no outro modo (treinamento ou normal). " +
            "Feche-o e abra o caixa neste modo.",
        "Ver caixa",
    ),

    /** Falta abrir o caixa da unidade. */
    SEM_CAIXA_DA_UNIDADE("Abra o caixa da unidade para receber o pagamento.", "Abrir caixa da unidade"),
    /**
     * Only VERIFICANDO and LIBERADA have a null aviso. SOMENTE_LEITURA and SEM_PERMISSAO have an
     * aviso but no acaoDoCaixa, so precisaDoCaixa is false for them.
     */
    ;

    /** Há ação no caixa a fazer antes de sair. */
    val precisaDoCaixa: Boolean get() = acaoDoCaixa != null

    /**
     * doImpedimento only ever yields the five states that carry an acaoDoCaixa, so its result
     * always has precisaDoCaixa true.
     */
    companion object {
        /** A liberação correspondente ao impedimento do caixa. */
        fun doImpedimento(motivo: ImpedimentoDoCaixa): LiberacaoDaSaida = when (motivo) {
            // This when has no else. A new ImpedimentoDoCaixa value stops compiling here until it
            // is mapped. ABRIR_CAIXA maps to SEM_CAIXA, not to a same-named state.
            ImpedimentoDoCaixa.ABRIR_CAIXA -> SEM_CAIXA
            ImpedimentoDoCaixa.ABRIR_CAIXA_DA_UNIDADE -> SEM_CAIXA_DA_UNIDADE
            ImpedimentoDoCaixa.CAIXA_DE_OUTRO_OPERADOR -> CAIXA_DE_OUTRO_OPERADOR
            ImpedimentoDoCaixa.CAIXA_DE_OUTRO_MODO -> CAIXA_DE_OUTRO_MODO
            ImpedimentoDoCaixa.CAIXA_EM_OUTRO_APARELHO -> CAIXA_EM_OUTRO_APARELHO
        }
    }
}
