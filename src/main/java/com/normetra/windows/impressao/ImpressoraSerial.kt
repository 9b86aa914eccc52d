package com.normetra.windows.impressao

import com.normetra.operador.impressao.ImpressoraConhecida
import com.normetra.operador.impressao.ImpressoraDeTicket
import com.normetra.operador.impressao.LarguraDoPapel
import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.ticket.DocumentoImpresso
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Impressora térmica pela porta serial, abstraída para o caixa.
 *
 * As portas COM alcançam a térmica ligada por cabo e a que se pareia por
 * Bluetooth.
 */
class ImpressoraSerial(
    private val portas: PortasSeriais,
    private val contexto: CoroutineDispatcher,
) : ImpressoraDeTicket {

    override suspend fun disponiveis(): List<ImpressoraConhecida> = withContext(contexto) {
        // Every serial port is offered as 58 mm paper, and the id stays the bare port name so
        // imprimir can match it against the listing.
        portas.listar().map { porta ->
            ImpressoraConhecida(
                id = porta.nome,
                nome = if (porta.bluetooth) "${porta.nome} · Bluetooth" else porta.nome,
                papel = LarguraDoPapel.MM_58,
            )
        }
    }

    override suspend fun imprimir(
        documento: DocumentoImpresso,
        impressora: ImpressoraConhecida,
    ): ResultadoDaImpressao = withContext(contexto) {
        // A porta pode ter sumido desde a última leitura das portas.
        if (portas.listar().none { it.nome == impressora.id }) {
            return@withContext ResultadoDaImpressao.SemImpressora
        }
        val bytes = escPosDoWindows(impressora.papel).codificar(documento)
        try {
            // delay suspends rather than blocking, and sits inside use so the port stays open for
            // the full wait.
            portas.abrir(impressora.id).use { saida ->
                saida.write(bytes)
                saida.flush()
                // Meio segundo antes de fechar a porta.
                delay(500)
            }
            ResultadoDaImpressao.Impresso
        } catch (falta: PortaSemPermissao) {
            // Caught ahead of IOException, so a permission failure keeps its own message.
            ResultadoDaImpressao.Falha(falta.message)
        } catch (e: IOException) {
            ResultadoDaImpressao.Desconectada
        }
    }
}

// Dar tempo ao driver da porta para colocar na impressora os últimos bytes
// antes de a porta ser fechada, ou o fim da mensagem se perde.
private const val ESPERA_ANTES_DE_FECHAR_MS = 500L

// Os dispositivos da porta Bluetooth têm nome parecido com este.
private const val DISPOSITIVO_DO_BLUETOOTH = "BthModem"
