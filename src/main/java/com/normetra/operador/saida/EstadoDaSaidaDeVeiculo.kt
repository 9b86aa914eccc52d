package com.normetra.operador.saida

import com.normetra.operador.consulta.LeituraDoQR
import com.normetra.operador.patio.ItemDoPatio
import com.normetra.operador.vistoria.EstadiaDaVistoria

/**
 * Estado inteiro da tela de saída: a [etapa] do fluxo e a [liberacao] da saída.
 *
 * A liberação é um eixo próprio, não uma etapa: não escolhe o caminho
 * ([EtapaDaSaida]), escolhe SE a saída acontece.
 *
 * [encontradas] é o resultado da busca no pátio. [vistoriaDeSaida] e [leitura]
 * ficam `null` enquanto não existem.
 */
data class EstadoDaSaidaDeVeiculo(
    val etapa: EtapaDaSaida = EtapaDaSaida.Busca(),
    val liberacao: LiberacaoDaSaida = LiberacaoDaSaida.VERIFICANDO,
    val encontradas: List<ItemDoPatio> = emptyList(),
    val vistoriaDeSaida: EstadiaDaVistoria? = null,
    val leitura: LeituraDoQR? = null,
) {
    /** Falso enquanto a etapa está no cálculo ou na cobrança. */
    val permiteAtualizar: Boolean
        get() = etapa !is EtapaDaSaida.Calculando && etapa !is EtapaDaSaida.Cobranca
}
