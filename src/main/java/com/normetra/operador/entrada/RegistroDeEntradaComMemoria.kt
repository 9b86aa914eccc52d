package com.normetra.operador.entrada

import com.normetra.dados.AberturaDeEstadia
import com.normetra.operador.patio.ComplementoDaEntrada
import com.normetra.operador.patio.RegistroDeEntrada
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Registra a entrada pelo registro de fora e, em seguida, faz cada memória
 * lembrar a placa aberta com o complemento informado.
 */
class RegistroDeEntradaComMemoria(
    private val registro: RegistroDeEntrada,
    private val agora: () -> Instant,
    private vararg val memorias: MemoriaDaEntrada,
) : RegistroDeEntrada {
    override suspend fun registrar(
        placa: String,
        unidadeId: String,
        aparelhoId: Uuid,
        complemento: ComplementoDaEntrada,
    ): AberturaDeEstadia {
        val aberta = registro.registrar(placa, unidadeId, aparelhoId, complemento)

        // Read once, after registration succeeds, so every memory gets the same instant.
        val quando = agora()
        // The plate returned by the registration is remembered, not the argument. A memory that
        // throws skips the later ones, and the entry stays registered.
        memorias.forEach { it.lembrar(aberta.placa, complemento, quando) }

        return aberta
    }
}
