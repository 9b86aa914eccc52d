package com.normetra.sync

import kotlin.uuid.Uuid

/**
 * O que aconteceu de fato com o dispositivo que se tentou registrar.
 */
sealed interface ResultadoDoRegistro {
    /**
     * O servidor aceitou o dispositivo.
     *
     * [novo] diz se o dispositivo acabou de ser registrado (`true`) ou se já existia (`false`).
     */
    data class Registrado(
        val id: Uuid,
        val codigo: String,
        val unidadeId: Uuid,
        val novo: Boolean,
    ) : ResultadoDoRegistro

    /**
     * O dispositivo não foi registrado; [status] e [motivo] vêm da resposta do servidor.
     */
    data class Recusado(
        val status: Int,
        val motivo: MotivoDaRecusa?,
    ) : ResultadoDoRegistro
}
