package com.normetra.windows

import com.normetra.operador.consulta.DestinoDoQR
import com.normetra.operador.consulta.SituacaoDoQR
import com.normetra.operador.consulta.SituacaoLocal
import com.normetra.operador.consulta.SituacaoNoServidor
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.patio.PatioLocal
import com.normetra.operador.patio.PlacaNoPatio
import com.normetra.operador.saida.OutrosRegistrosDoCarro
import com.normetra.sync.ClienteDaApi
import com.powersync.PowerSyncDatabase
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Conferências de QR e placa usadas no balcão.
 */
class ConferenciasDoBalcao(
    private val banco: PowerSyncDatabase,
    private val api: ClienteDaApi,
    treinamento: () -> Boolean,
    agora: () -> Instant,
) {
    /**
     * A placa contra o que está aberto no pátio local.
     */
    fun placaNoPatio(
        unidadeId: String,
        aparelhoId: Uuid,
        horario: HorarioDaUnidade,
    ): PlacaNoPatio = PlacaNoPatio(
        observar = { placa -> patio.observarNoPatio(placa, unidadeId) },
        aparelhoId = aparelhoId,
        horario = horario,
    )

    /** O QR conferido no banco local e no servidor. */
    fun destinoDoQR(
        unidadeId: String,
        aparelhoId: Uuid,
        horario: HorarioDaUnidade,
    ): suspend (String) -> DestinoDoQR {
        // A new checker is built on each call, bound to this unit, device and schedule. The server
        // lookup gets the device id as its Uuid string.
        val conferir = SituacaoDoQR(
            local = SituacaoLocal(banco)::buscar,
            servidor = SituacaoNoServidor(api, unidadeId, aparelhoId.toString())::buscar,
            horario = horario,
        )
        // The bound reference keeps conferir alive for as long as the caller holds the returned
        // function.
        return conferir::destino
    }

    /** Avisos de outros registros do mesmo carro, lidos no pátio local. */
    fun outrosRegistros(
        unidadeId: String,
        horario: HorarioDaUnidade,
    ): suspend (placa: String, modelo: String) -> List<String> =
        OutrosRegistrosDoCarro(
            noPatio = { placa -> patio.noPatio(placa, unidadeId) },
            horario = horario,
        )::avisos

    /**
     * This is declared last but still set during construction, and the lambdas above read it only
     * when invoked. Every checker this class hands out shares this one instance.
     */
    private val patio: PatioLocal = PatioLocal(banco, agora, treinamento, { null })
}
