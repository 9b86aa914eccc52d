package com.normetra.operador.vistoria

/**
 * O que a tentativa de envio deixou para quem dispara o envio.
 */
sealed interface ResultadoDoEnvio {
    /** Todas as fotos enviadas. */
    data class Enviada(val fotos: Int) : ResultadoDoEnvio

    /**
     * Enviada, mas sem todas as posições: [posicoesFaltantes] diz quais
     * ainda faltam.
     */
    data class Incompleta(
        val fotos: Int,
        val posicoesFaltantes: List<String>,
    ) : ResultadoDoEnvio

    /** Não concluiu — [motivo] diz por quê. */
    data class Falhou(
        val mensagem: String,
        val registradas: Int,
        val motivo: MotivoDaFalha,
    ) : ResultadoDoEnvio
}
