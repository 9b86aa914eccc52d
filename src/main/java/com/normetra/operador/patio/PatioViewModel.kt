package com.normetra.operador.patio

import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.operador.sincronizacao.AvisosDoUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Estado e comandos da tela do pátio, derivados das estadias e da permissão de entrada.
 */
class PatioViewModel(
    escopo: CoroutineScope,
    estadias: Flow<List<EstadiaNoPatio>>,
    horario: HorarioDaUnidade,
    private val avisosDoUpload: AvisosDoUpload,
    somenteLeitura: Boolean,
    permissaoDeEntrada: Flow<Boolean>,
) {
    /**
     * Holds the default EstadoDoPatio() until estadias first emits; each emission replaces the
     * whole list.
     */
    val estado: StateFlow<EstadoDoPatio> =
        estadias
            .map { lista -> EstadoDoPatio(lista.map { it.item(horario) }, true) }
            .stateIn(escopo, SharingStarted.Eagerly, EstadoDoPatio())

    /**
     * Stays VERIFICANDO until permissaoDeEntrada first emits; collection starts immediately in
     * escopo.
     */
    val entrada: StateFlow<EntradaNoPatio> =
        permissaoDeEntrada
            .map { permitida ->
                when {
                    // Read-only mode overrides any permission value, so a granted permission never
                    // yields LIBERADA here.
                    somenteLeitura -> EntradaNoPatio.SOMENTE_LEITURA
                    permitida -> EntradaNoPatio.LIBERADA
                    else -> EntradaNoPatio.SEM_PERMISSAO
                }
            }.stateIn(escopo, SharingStarted.Eagerly, EntradaNoPatio.VERIFICANDO)

    /** Avisos do upload. */
    val avisos: StateFlow<List<AvisoDoUpload>> = avisosDoUpload.avisos

    /** Dispensa o aviso. */
    fun dispensar(aviso: AvisoDoUpload) {
        avisosDoUpload.dispensar(aviso)
    }
}
