package com.normetra.operador.fila

import com.normetra.dados.Timestamptz
import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import kotlin.time.Instant

/**
 * A liberação gravada no aparelho. A checagem da estadia e a gravação acontecem na mesma
 * transação do banco: nem o pátio pode mudar entre as duas, nem a liberação pode existir
 * para uma estadia que já terminou.
 */
class LiberacaoLocal(private val banco: PowerSyncDatabase) : RegistroDaLiberacao {

    /**
     * Returns true only when the stay was still in the yard and the insert ran; false means
     * nothing was written.
     */
    override suspend fun registrar(liberacao: LiberacaoSemTicket, agora: Instant): Boolean =
        banco.writeTransaction { tx ->
            val noPatio = tx.getOptional(
                SQL_DA_ESTADIA,
                parameters = listOf(liberacao.estadiaId) + NO_PATIO,
                mapper = { it.getString("id") },
            ) != null
            if (noPatio) {
                // INSERT ... SELECT takes unidade_id and treinamento from the stay row. The last
                // parameter is the stay id again, for that SELECT's WHERE.
                tx.execute(SQL_DA_LIBERACAO, parameters = listOf(
                    liberacao.id,
                    liberacao.estadiaId,
                    liberacao.documento.valor,
                    liberacao.numeroDoDocumento,
                    liberacao.fotoDoDocumento.chave,
                    liberacao.fotoDoDocumento.sha256,
                    liberacao.numeroDoCrlv,
                    liberacao.fotoDoCrlv.chave,
                    liberacao.fotoDoCrlv.sha256,
                    // placa_confere: a placa já foi conferida antes do registro.
                    1,
                    Timestamptz.escrever(agora),
                    liberacao.estadiaId,
                ))
            }
            // The check and the insert share this transaction, so the result always matches what
            // was written.
            noPatio
        }

    private companion object {
        /** O treinamento e a unidade não se informam: vêm da própria estadia. */
        const val SQL_DA_LIBERACAO =
            """
            INSERT INTO liberacoes_sem_ticket (id, estadia_id, unidade_id, documento_tipo, documento_numero, documento_foto_key,
                documento_foto_sha256, crlv_numero, crlv_foto_key, crlv_foto_sha256, placa_confere, ocorrido_em, treinamento)
            SELECT ?, ?, unidade_id, ?, ?, ?, ?, ?, ?, ?, ?, ?, treinamento FROM estadias WHERE id = ?
        """
    }
}
