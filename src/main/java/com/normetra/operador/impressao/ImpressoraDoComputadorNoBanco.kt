package com.normetra.operador.impressao

import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A coluna da linha do aparelho (`dispositivos`) onde fica a impressora publicada. */
private const val COLUNA = "impressora"

/** Até onde a descrição `"<impressora> · <papel> mm"` pode ir. */
private const val MAXIMO_DA_DESCRICAO = 80

/** Lê a impressora publicada do aparelho. */
private const val SQL_DA_IMPRESSORA = "SELECT $COLUNA FROM dispositivos WHERE id = ? AND $COLUNA IS NOT NULL"

/**
 * Só muda a linha quando o valor é outro: `IS NOT` evita reescrever o mesmo valor.
 */
private const val SQL_DE_GRAVAR =
    "UPDATE dispositivos SET $COLUNA = ? WHERE id = ? AND $COLUNA IS NOT ?"

/**
 * A impressora publicada na linha do aparelho (`dispositivos`).
 */
class ImpressoraDoComputadorNoBanco(
    private val banco: PowerSyncDatabase,
    private val aparelhoId: String,
) {
    /** A impressora publicada do aparelho, ou null sem linha. */
    val publicada: Flow<String?> =
        banco.watch(SQL_DA_IMPRESSORA, listOf(aparelhoId)) { it.getString(COLUNA) }
            .map { linhas -> linhas.firstOrNull() }

    /**
     * Publica a [impressora] escolhida (ou a apaga, com null), sem reescrever o igual.
     */
    suspend fun gravar(impressora: ImpressoraConhecida?) {
        val descricao = impressora?.let(::descricao)
        // descricao goes twice, as the new value and for `IS NOT ?`. Unlike `!=`, that test is
        // true when either side is NULL, so first publishing and clearing still update.
        banco.execute(SQL_DE_GRAVAR, listOf<Any?>(descricao, aparelhoId, descricao))
    }

    companion object {
        /**
         * O nome da impressora com a largura da bobina, limitado a [MAXIMO_DA_DESCRICAO].
         */
        fun descricao(impressora: ImpressoraConhecida): String {
            // Example: nome "  Caixa 1 " with 80 mm gives "Caixa 1 · 80 mm". A long name cut at 80
            // can lose the paper suffix, and the last trim drops a space left at the cut.
            val nome = impressora.nome.trim()
            val papel = " · ${impressora.papel.milimetros} mm"
            return (nome + papel)
                .take(MAXIMO_DA_DESCRICAO) // um nome longo demais é cortado
                .trim()
        }
    }
}
