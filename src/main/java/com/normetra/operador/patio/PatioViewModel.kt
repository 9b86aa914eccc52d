package com.normetra.operador.patio

import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.operador.sincronizacao.AvisosDoUpload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import com.normetra.dominio.TecladoDePlaca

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

/** Texto do selo de mensalista. */
const val SELO_DO_MENSALISTA = "Mensalista"

/** Projeção da estadia para o item mostrado na tela, com a entrada na hora da unidade. */
fun EstadiaNoPatio.item(horario: HorarioDaUnidade): ItemDoPatio =
    ItemDoPatio(
        id,
        placa,
        numeroTicket,
        horario.daEntrada(entradaEm),
        mensalista,
    )

/**
 * O prefixo já preenchido do teclado, até a primeira posição vazia.
 */
val TecladoDePlaca.digitado: String get() = caracteres.takeWhile { it != null }.joinToString("")

/** Só os carros cuja placa começa com o que foi digitado. */
fun comPlacaComecandoPor(
    lista: List<EstadiaNoPatio>,
    digitado: String,
    horario: HorarioDaUnidade,
): List<ItemDoPatio> = lista.filter { (it.placa ?: "").startsWith(digitado) }.map { it.item(horario) }
