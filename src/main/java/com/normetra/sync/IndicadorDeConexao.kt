package com.normetra.sync

import com.powersync.PowerSyncDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Junta a visão de rede ([SituacaoDoSync]) com a fila de envio ([FilaDeEnvio])
 * em um [EstadoDaConexao] só. Aqui é só leitura de estado, nunca comando.
 *
 * Os estados derivados viram [StateFlow] com `Eagerly`, para que já tenham
 * valor antes da primeira emissão das fontes.
 */
class IndicadorDeConexao(
    escopo: CoroutineScope,
    situacao: Flow<SituacaoDoSync>,
    pendentes: Flow<Int>,
    envioParado: Flow<EnvioParado?> = flowOf(null),
) {
    /**
     * A rede e a fila juntas. Começa como [EstadoDaConexao.Offline] sem
     * pendentes até que as fontes emitam.
     */
    val estado: StateFlow<EstadoDaConexao> = combine(situacao, pendentes, EstadoDaConexao::de)
        .stateIn(escopo, SharingStarted.Eagerly, EstadoDaConexao.Offline(0))

    /**
     * O envio que está parado agora, ou `null`. Um erro na leitura não derruba
     * o indicador: o valor fica como estava.
     */
    val envioParado: StateFlow<EnvioParado?> = envioParado
        .catch { }
        .stateIn(escopo, SharingStarted.Eagerly, null)

    /**
     * Both state flows use `Eagerly` in `escopo`, so the three database observations start here
     * and stay active until `escopo` is cancelled, even with no collector. Each call opens a new
     * set of observations over the same `banco`.
     */
    companion object {
        /**
         * Monta o indicador a partir do [banco]: a situação do sync, a fila de
         * envio e os registros de upload.
         */
        fun doBanco(escopo: CoroutineScope, banco: PowerSyncDatabase): IndicadorDeConexao =
            IndicadorDeConexao(
                escopo = escopo,
                situacao = banco.situacaoDoSync(),
                pendentes = FilaDeEnvio(banco).pendentes(),
                envioParado = RegistrosDoUpload(banco).envioParado(),
            )
    }
}
