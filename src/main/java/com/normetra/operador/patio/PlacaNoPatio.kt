package com.normetra.operador.patio

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlin.uuid.Uuid

private const val DE_OUTRO_APARELHO = "outro aparelho"
private const val PAGA_AGUARDANDO = "pago, aguardando a entrega"
private const val MENSALISTA = "mensalista"
private const val REPETIDO = "marcado como registro repetido"

/**
 * Localiza uma placa no pátio e devolve, pronta para a tela, a lista de
 * registros que correspondem a ela.
 */
class PlacaNoPatio(
    private val observar: (String) -> Flow<List<EstadiaNoPatio>>,
    private val aparelhoId: Uuid,
    private val horario: HorarioDaUnidade,
) {
    /** O que está no pátio com a placa. */
    fun registros(placa: String): Flow<List<RegistroNoPatio>> =
        observar(placa).map(::registros)

    /** Converte as estadias em registros para a tela, mantendo a ordem recebida. */
    fun registros(estadias: List<EstadiaNoPatio>): List<RegistroNoPatio> =
        estadias.map {
            // The screen order follows the order of the list received. Any non-null duplicadaDe
            // marks the record as repeated.
            RegistroNoPatio(
                estadiaId = it.id,
                numeroTicket = it.numeroTicket,
                entrada = horario.quando(it.entradaEm),
                outroAparelho = deOutroAparelho(it.dispositivoEntradaId),
                paga = it.paga,
                repetido = it.duplicadaDe != null,
                mensalista = it.mensalista,
            )
        }

    /** Compara pelo UUID inteiro do aparelho; sem dispositivo informado, não é de outro. */
    private fun deOutroAparelho(dispositivo: String?): Boolean =
        dispositivo != null && dispositivo != aparelhoId.toString()
}
