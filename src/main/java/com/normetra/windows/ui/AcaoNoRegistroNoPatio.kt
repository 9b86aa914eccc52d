package com.normetra.windows.ui

import com.normetra.operador.patio.AcaoNoRegistro
import com.normetra.operador.patio.AcaoPedida

/**
 * Traduz a ação pedida na folha a abrir para a estadia. Ir para a saída
 * chama [abrirSaida] e não abre folha nenhuma.
 */
internal fun destinoDaAcao(
    pedida: AcaoPedida,
    abrirSaida: (estadiaId: String) -> Unit,
): FolhaDoRegistroNoPatio? =
    when (pedida.acao) {
        // No else branch, so a new AcaoNoRegistro value won't compile until mapped here.
        AcaoNoRegistro.IR_PARA_A_SAIDA -> {
            // Runs as a side effect during mapping; the null means no sheet opens.
            abrirSaida(pedida.estadiaId)
            null
        }

        AcaoNoRegistro.REIMPRIMIR_O_TICKET ->
            FolhaDoRegistroNoPatio.Reimpressao(estadiaId = pedida.estadiaId)

        AcaoNoRegistro.CORRIGIR_O_VEICULO ->
            FolhaDoRegistroNoPatio.CorrecaoDoVeiculo(estadiaId = pedida.estadiaId)

        AcaoNoRegistro.CANCELAR_O_REGISTRO_REPETIDO ->
            FolhaDoRegistroNoPatio.CancelamentoDoRepetido(estadiaId = pedida.estadiaId)
    }
