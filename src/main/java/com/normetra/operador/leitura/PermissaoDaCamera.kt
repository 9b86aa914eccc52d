package com.normetra.operador.leitura

/** O "Permitir acesso à câmera?" que o Android mostra. */
enum class PermissaoDaCamera {

    /** A tela ainda está conferindo a permissão. */
    VERIFICANDO,

    /** A permissão está sendo pedida, e a tela aguarda a resposta. */
    PEDINDO,

    /** O operador negou a permissão. */
    NEGADA,

    CONCEDIDA;

    /**
     * A tela confere a permissão toda vez que abre — inclusive as vezes em
     * que já estava tudo certo. Isso não pode arrastar o fluxo de volta para
     * [PEDINDO], ou a tela pareceria perguntar de novo.
     */
    fun verificada(concedida: Boolean): PermissaoDaCamera = when {
        // A check that finds the permission granted moves any state to CONCEDIDA, even NEGADA.
        concedida -> CONCEDIDA
        // Only the first check asks. A later check that finds no permission keeps NEGADA as it
        // was.
        this == VERIFICANDO -> PEDINDO
        else -> this
    }

    /** Respondeu o "Permitir?" que pediu agora há pouco. */
    fun respondida(concedida: Boolean): PermissaoDaCamera =
        if (concedida) CONCEDIDA else NEGADA
}
