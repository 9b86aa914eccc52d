package com.normetra.operador.vistoria

/**
 * Resultado de uma execução do trabalho de enviar.
 */
enum class ResultadoDoTrabalho {
    /** Mandou tudo. */
    CONCLUIDO,
    /** Não deu agora: tentar outra vez. */
    TENTAR_DE_NOVO,
    /** Não adianta tentar de novo. */
    DESISTIR,
}
