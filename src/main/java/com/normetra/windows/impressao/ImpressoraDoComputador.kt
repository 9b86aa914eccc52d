/*
 * Sends a ticket to a printer reached from this computer: a Windows print queue, a network thermal
 * printer or a serial port. The printer's id is turned into a destination, and the call branches
 * on that destination. Serial ports are handed to ImpressoraSerial. Queue and network jobs are
 * first encoded for the printer's paper width and then sent on the injected dispatcher.
 */
package com.normetra.windows.impressao

import com.normetra.operador.impressao.ImpressoraConhecida
import com.normetra.operador.impressao.ImpressoraDeTicket
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.ticket.DocumentoImpresso
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * A impressora do computador, abstraída para o caixa.
 *
 * Despeja o ticket numa fila de impressão do Windows, pela rede ou pela
 * porta COM.
 */
class ImpressoraDoComputador(
    private val serial: ImpressoraSerial,
    private val filas: FilasDeImpressao,
    private val rede: ConexaoDeRede,
    private val contexto: CoroutineDispatcher,
) : ImpressoraDeTicket {

    override suspend fun disponiveis(): List<ImpressoraConhecida> {
        // As filas do Windows primeiro, depois as portas seriais.
        val doWindows = withContext(contexto) {
            // Sorting keeps the queue list in the same order between calls.
            filas
                .listar()
                .sorted()
                .map { DestinoDaImpressora.FilaDoWindows(it).impressora(filas.sistema) }
        }
        // Windows queues come first in the list, then the serial printers.
        return doWindows + serial.disponiveis()
    }

    override suspend fun imprimir(
        documento: DocumentoImpresso,
        impressora: ImpressoraConhecida,
    ): ResultadoDaImpressao {
        // If no destination matches the id, the result is SemImpressora and no device is touched.
        val destino =
            DestinoDaImpressora.doId(impressora.id) ?: return ResultadoDaImpressao.SemImpressora
        return when (destino) {
            is DestinoDaImpressora.PortaCom -> serial.imprimir(documento, impressora)
            is DestinoDaImpressora.FilaDoWindows ->
                withContext(contexto) {
                    // The document name labels the job in the Windows queue.
                    filas.imprimir(
                        nome = destino.nome,
                        documento = "Estacionex · ${documento.descricao}",
                        bytes = escPosDoWindows(impressora.papel).codificar(documento),
                    )
                }
            is DestinoDaImpressora.Rede ->
                withContext(contexto) {
                    naRede(destino, escPosDoWindows(impressora.papel).codificar(documento))
                }
        }
    }

    /** Bytes crus na térmica de rede. */
    private fun naRede(
        destino: DestinoDaImpressora.Rede,
        bytes: ByteArray,
    ): ResultadoDaImpressao =
        try {
            // The use block closes the stream even when the write throws, and flush runs before
            // the close.
            rede.abrir(destino.endereco, destino.porta).use { saida ->
                saida.write(bytes)
                saida.flush()
            }
            ResultadoDaImpressao.Impresso
        } catch (e: IOException) {
            // Only IOException becomes Desconectada; any other exception is passed on.
            ResultadoDaImpressao.Desconectada
        }
}
