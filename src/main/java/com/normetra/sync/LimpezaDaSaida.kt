package com.normetra.sync

import com.powersync.PowerSyncDatabase
import kotlin.time.Instant

/**
 * Limpeza da saída de uma conta.
 */
object LimpezaDaSaida {
    suspend fun limpar(banco: PowerSyncDatabase, agora: Instant) {
        // Desconecta sem apagar os dados locais.
        banco.disconnectAndClear(clearLocal = false)

        // Both statements commit together, so the instance is never deleted while old failures
        // stay open, or the reverse.
        banco.writeTransaction { tx ->
            // Apaga a instância da fila; a próxima leitura cria uma nova.
            tx.execute("DELETE FROM $TABELA_DA_INSTANCIA")
            // Encerra as falhas de envio ainda abertas.
            tx.execute(
                "UPDATE falha_do_upload SET encerrada_em = ? WHERE encerrada_em IS NULL",
                listOf(agora.toString()),
            )
        }
    }
}
