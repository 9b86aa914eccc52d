/*
 * Sends a vistoria's unregistered photos one by one, then concludes it.
 */
package com.normetra.operador.vistoria

/**
 * Manda as fotos que faltaram e depois conclui a vistoria.
 */
internal class EnvioDasFotosPendentes(private val tentativa: EnvioDaVistoria.Tentativa) {

    suspend operator fun invoke(): ResultadoDoEnvio {
        // Only calls abrir when the progress holds no vistoria id yet.
        val aberta = tentativa.progresso.vistoriaId ?: tentativa.abrir()

        val pendentes = tentativa.vistoria.fotos.filter { foto ->
            foto.posicao !in tentativa.progresso.registradas
        }

        for (foto in pendentes) {
            tentativa.enviarFoto(aberta, foto)
            // Each sent position is added to registradas, which the filter above uses to skip
            // photos.
            val avancado = tentativa.progresso.copy(
                registradas = tentativa.progresso.registradas + foto.posicao,
            )
            tentativa.avancar(avancado)
        }

        return tentativa.concluir(aberta)
    }
}
