package com.normetra.windows.impressao

import com.normetra.operador.impressao.ImpressoraConhecida

/**
 * As impressoras conhecidas, separadas por onde cada uma fica.
 */
data class ImpressorasPorTipo(
    /** As impressoras da fila do Windows. */
    val doWindows: List<ImpressoraConhecida>,
    /** As impressoras ligadas direto numa porta COM. */
    val portasCom: List<ImpressoraConhecida>,
) {
    companion object {
        fun de(disponiveis: List<ImpressoraConhecida>): ImpressorasPorTipo {
            // A printer whose id is neither a Windows queue nor a COM port lands in neither list;
            // a network printer is reached only through redeEscolhida.
            val (doWindows, outras) =
                disponiveis.partition { DestinoDaImpressora.doId(it.id) is DestinoDaImpressora.FilaDoWindows }
            return ImpressorasPorTipo(
                doWindows = doWindows,
                portasCom = outras.filter { DestinoDaImpressora.doId(it.id) is DestinoDaImpressora.PortaCom },
            )
        }

        /** O destino de rede da impressora escolhida, se ela for de rede. */
        fun redeEscolhida(escolhida: ImpressoraConhecida?): DestinoDaImpressora.Rede? =
            escolhida?.let { DestinoDaImpressora.doId(it.id) as? DestinoDaImpressora.Rede }
    }
}
