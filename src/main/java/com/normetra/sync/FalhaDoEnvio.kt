package com.normetra.sync

import kotlin.time.Instant

/**
 * A falha de um envio da fila: o status HTTP, o erro que veio com ela e quando aconteceu.
 */
public data class FalhaDoEnvio(
    public val status: Int,
    public val erro: String?,
    public val em: Instant,
) {
    /** O motivo numa linha: "sessão recusada pelo servidor (HTTP 401, token_invalido)". */
    public val motivo: String
        get() = "$causa (HTTP $status${erro?.let { ", $it" }.orEmpty()})"

    private val causa: String
        get() = when (status) {
            SESSAO_RECUSADA -> "sessão recusada pelo servidor"
            ACESSO_RECUSADO -> "acesso recusado pelo servidor"
            // 426 is Upgrade Required, so the cause points to an outdated app.
            426 -> "app desatualizado"
            in PRIMEIRO_ERRO_NO_SERVIDOR..ULTIMO_ERRO_NO_SERVIDOR -> "erro no servidor"
            // Status 200 here means the server answered OK but the body broke the expected format.
            FORA_DO_CONTRATO -> "resposta do servidor fora do formato"
            else -> "recusado pelo servidor"
        }

    private companion object {
        const val SESSAO_RECUSADA = 401

        const val ACESSO_RECUSADO = 403

        /**
         * Inclusive 5xx range, so 503 gives "erro no servidor".
         */
        const val PRIMEIRO_ERRO_NO_SERVIDOR = 500

        const val ULTIMO_ERRO_NO_SERVIDOR = 599

        const val FORA_DO_CONTRATO = 200 // HTTP 200, mas com a resposta fora do formato
    }
}
