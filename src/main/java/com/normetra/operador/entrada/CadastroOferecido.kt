package com.normetra.operador.entrada

import com.normetra.dados.MarcaDoCatalogo

/**
 * Um cadastro NOVO oferecido ao operador (a linha «Cadastrar “x”»): uma marca nova ou um modelo
 * novo dentro de uma marca do catálogo.
 */
sealed class CadastroOferecido {

    /** O nome digitado. */
    abstract val nome: String

    /** O botão da linha: «Cadastrar “x”», com o nome escrito EXATAMENTE como ele digitou. */
    val rotulo: String get() = "Cadastrar \u201c$nome\u201d"

    /** A continuação do status enquanto o cadastro está pendente. */
    abstract val legenda: String

    /**
     * O aviso quando este nome já existe no catálogo, mas oculto ou desativado — e por isso não dá
     * pra escolher nem cadastrar de novo.
     */
    abstract val avisoForaDasEscolhas: String

    /** Marca nova na rede. */
    data class Marca(
        override val nome: String,
    ) : CadastroOferecido() {
        override val legenda get() = "marca nova na rede"
        /**
         * Adjectives are feminine here ("oculta ou desativada") to agree with marca, while Modelo
         * uses the masculine forms.
         */
        override val avisoForaDasEscolhas
            get() =
                "\u201c$nome\u201d já existe no catálogo da rede, mas está oculta ou desativada. " +
                    "Peça ao gestor para reativar."
    }

    /** Modelo novo DENTRO de [marca]. */
    data class Modelo(
        val marca: MarcaDoCatalogo,
        override val nome: String,
    ) : CadastroOferecido() {
        /**
         * The legend names the parent brand from `marca.nome`, not the typed name. Equality
         * compares both fields, so the same name under two brands gives different offers.
         */
        override val legenda get() = "modelo novo de ${marca.nome}"
        override val avisoForaDasEscolhas
            get() =
                "\u201c$nome\u201d já existe em ${marca.nome}, mas está oculto ou desativado. " +
                    "Peça ao gestor para reativar."
    }
}
