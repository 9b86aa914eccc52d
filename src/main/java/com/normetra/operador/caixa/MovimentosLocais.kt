package com.normetra.operador.caixa

import com.normetra.calculo.formatarDinheiro
import com.normetra.calculo.lerDinheiro
import com.normetra.dados.Timestamptz
import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlin.time.Instant
import kotlin.uuid.Uuid

/**
 * Movimentos do caixa gravados e lidos no banco local do aparelho.
 *
 * @param banco o banco do aparelho
 * @param agora o relógio
 */
class MovimentosLocais(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
) : RegistroDeMovimento {

    /**
     * Os movimentos do caixa, o mais novo antes.
     */
    fun doCaixa(caixaId: String): Flow<List<MovimentoDoCaixa>> = banco.watch(
        SQL_DO_CAIXA,
        parameters = listOf(caixaId),
    ) {
        // valor is stored as text written by formatarDinheiro, so it is read back with
        // lerDinheiro.
        MovimentoDoCaixa(
            id = it.getString("id"),
            tipo = it.getString("tipo"),
            valor = lerDinheiro(it.getString("valor")),
            motivo = it.getString("motivo"),
            ocorridoEm = it.getString("ocorrido_em"),
        )
    }

    /**
     * Grava a sangria ou o suprimento.
     *
     * O caixa e o tratamento de treinamento vêm da linha do caixa em
     * `caixas`, e não da tela.
     */
    override suspend fun movimentar(
        caixaId: String,
        tipo: TipoDeMovimento,
        valor: Long,
        motivo: String,
    ): String {
        // Version 7 ids start with the creation time, so later ids sort higher and break ties in
        // the listing order.
        val id = Uuid.generateV7().toString()

        // Copying from the caixas row means an unknown caixaId inserts nothing, with no error; the
        // new id is still returned.
        banco.execute(
            sql = """
            INSERT INTO caixa_movimentos (id, caixa_id, tipo, valor, motivo, ocorrido_em, treinamento)
            SELECT ?, id, ?, ?, ?, ?, treinamento FROM caixas WHERE id = ?
            """,
            parameters = listOf(
                id,
                tipo.valor,
                formatarDinheiro(valor),
                motivo,
                Timestamptz.escrever(agora()),
                caixaId,
            ),
        )

        return id
    }

    private companion object {
        /**
         * id DESC orders movements sharing the same ocorrido_em.
         */
        const val SQL_DO_CAIXA =
            "SELECT id, tipo, valor, motivo, ocorrido_em FROM caixa_movimentos " +
                "WHERE caixa_id = ? ORDER BY ocorrido_em DESC, id DESC"
    }
}
