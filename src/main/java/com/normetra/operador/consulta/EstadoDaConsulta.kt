package com.normetra.operador.consulta

import com.normetra.dominio.TecladoDePlaca
import com.normetra.operador.patio.ItemDoPatio
import com.normetra.operador.vistoria.EstadiaDaVistoria

/** O que a tela mostra a cada momento. */
data class EstadoDaConsulta(
    val modo: ModoDaConsulta = ModoDaConsulta.PLACA,
    val teclado: TecladoDePlaca = TecladoDePlaca(),
    val ticket: String = "",
    val consultando: Boolean = false,
    val resultado: ResultadoDaConsulta? = null,
    val naoEncontrado: Boolean = false,
    val leitura: LeituraDoQR? = null,
    val foraDoAparelho: EntradaForaDoAparelho? = null,
    val noPatio: List<ItemDoPatio> = emptyList(),
    // Vistorias desta consulta: de sinistro, de entrada e de saída.
    val vistoriaDeSinistro: EstadiaDaVistoria? = null,
    val vistoriaDeEntrada: EstadiaDaVistoria? = null,
    val vistoriaDeSaida: EstadiaDaVistoria? = null
) {
    /**
     * Entry first, then exit, then claim, whatever the field order. Absent ones are dropped, so
     * the list holds zero to three items.
     */
    val vistorias: List<EstadiaDaVistoria>
        get() = listOfNotNull(vistoriaDeEntrada, vistoriaDeSaida, vistoriaDeSinistro)

    /** Só libera o botão de consultar quando algo válido foi digitado e não está consultando. */
    val podeConsultar: Boolean
        get() = !consultando && when (modo) {
            ModoDaConsulta.PLACA -> teclado.completa
            // Only the length is checked: exactly 8 characters enables the button, while 7 or 9 do
            // not.
            ModoDaConsulta.TICKET -> ticket.length == 8
        }
}
