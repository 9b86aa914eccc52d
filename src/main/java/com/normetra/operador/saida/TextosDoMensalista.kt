package com.normetra.operador.saida

import com.normetra.calculo.ResultadoMensalista

/**
 * Textos da saída do mensalista.
 */
object TextosDoMensalista {
    const val LINHA_DO_CONTRATO = "Contrato · dentro do horário do plano"

    const val SEM_COBRANCA = "Mensalista: sem cobrança. É só liberar o carro."

    /** Aviso da saída do mensalista conforme o tempo fora do horário do plano. */
    fun aviso(cobranca: ResultadoMensalista): String {
        val quanto = Permanencia.deMinutos(cobranca.minutosForaHorario)
        if (cobranca.minutosForaHorario == 0) {
            return "Mensalista dentro do horário do plano: sem cobrança."
        }
        // An "avulso" line in the breakdown means the time outside the plan was charged. Without
        // one, it stayed within the plan tolerance.
        return if (cobranca.detalhamento.any { it.linha == "avulso" }) {
            "Mensalista: $quanto fora do horário do plano, cobrados como avulso."
        } else {
            "Mensalista: $quanto fora do horário do plano, dentro da tolerância do plano: sem cobrança."
        }
    }
}
