package com.normetra.operador.pagamento

/** Faz a troca da forma de pagamento. */
interface TrocasDoMeio {
    /**
     * Each refusal reason has its own ResultadoDaTrocaDoMeio value. FEITA means the troca was
     * made.
     */
    suspend fun trocar(troca: TrocaDoMeio): ResultadoDaTrocaDoMeio
}
