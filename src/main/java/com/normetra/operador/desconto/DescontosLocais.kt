package com.normetra.operador.desconto

import com.normetra.calculo.lerDinheiro
import com.normetra.dados.Timestamptz
import com.normetra.ticket.CodigoInvalido
import com.normetra.ticket.Formato
import com.powersync.PowerSyncDatabase
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Acesso aos catálogos de desconto do aparelho.
 *
 * Lê o que o sync trouxe: convênios ativos da unidade, vouchers e os limites de desconto do papel do usuário. Os convênios são consultas reativas —
 * `watch` — para a tela reagir quando o sync promove dados novos. Os vouchers e o limite são consultas pontuais, na hora da ação.
 */
class DescontosLocais(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
) {

    /** Convênios ativos da unidade — e as contrapartes globais (`unidade_id` nulo). */
    fun convenios(unidadeId: String): Flow<List<DescontoEscolhido>> =
        banco
            .watch(SQL_DOS_CONVENIOS, listOf(unidadeId)) { c ->
                val regra =
                    RegraDoDesconto.paraMotor(c.getString("tipo_desconto"), c.getString("valor"))
                // A row whose type paraMotor cannot turn into a rule becomes null here and is
                // dropped by mapNotNull below, so it never reaches the screen.
                c.getString("id") to regra?.let {
                    DescontoEscolhido(
                        tipo = TipoDoEscolhido.CONVENIO,
                        referenciaId = c.getString("id"),
                        nome = c.getString("nome"),
                        regra = it,
                    )
                }
            }
            .map { linhas -> linhas.mapNotNull { it.second } }

    /**
     * Procura o voucher digitado no catálogo do aparelho, normalizando o código. Voucher
     * vencido, inexistente ou de tipo que o aparelho não calcula volta como recusa com motivo.
     */
    suspend fun buscarVoucher(digitado: String): BuscaDoVoucher {
        val codigo =
            try {
                // Surrounding spaces are removed before normalizing. A CodigoInvalido becomes a
                // refusal instead of an exception.
                Formato.CODIGO_VOUCHER.normalizar(digitado.trim())
            } catch (invalido: CodigoInvalido) {
                return BuscaDoVoucher.Recusado(CODIGO_INVALIDO)
            }
        val local =
            banco.getOptional(SQL_DO_VOUCHER, listOf(codigo)) { c ->
                VoucherLocal(
                    id = c.getString("id"),
                    tipo = c.getString("tipo"),
                    valor = c.getString("valor"),
                    validoAte = c.getStringOptional("valido_ate"),
                )
            }
                ?: return BuscaDoVoucher.Recusado(NAO_ENCONTRADO)
        // Expiry is checked before the rule, so an expired voucher of a type the device does not
        // calculate is reported as VENCIDO, not DIARIA.
        if (local.vencido(agora())) return BuscaDoVoucher.Recusado(VENCIDO)
        // Any null rule is refused with the DIARIA message, whatever the voucher type is.
        val regra =
            RegraDoDesconto.paraMotor(local.tipo, local.valor)
                ?: return BuscaDoVoucher.Recusado(DIARIA)
        return BuscaDoVoucher.Encontrado(
            DescontoEscolhido(
                tipo = TipoDoEscolhido.VOUCHER,
                referenciaId = local.id,
                nome = "Voucher $codigo",
                regra = regra,
            )
        )
    }

    /**
     * Os limites de desconto dos papéis do usuário nesta unidade (e dos vínculos sem unidade),
     * um por papel, lidos da tabela `papeis`.
     */
    suspend fun limites(usuarioId: String, unidadeId: String): List<LimiteDoPapel> =
        banco.getAll(SQL_DOS_LIMITES, listOf(usuarioId, unidadeId)) { c ->
            LimiteDoPapel(
                percentual = c.getStringOptional("limite_desconto_pct")?.let(::lerDinheiro),
                valor = c.getStringOptional("limite_desconto_valor")?.let(::lerDinheiro),
            )
        }

    private class VoucherLocal(
        val id: String,
        val tipo: String,
        val valor: String,
        private val validoAte: String?,
    ) {
        /** Vencido é estritamente depois do instante de validade. */
        fun vencido(agora: Instant): Boolean {
            // A voucher with no valido_ate never expires.
            val validade = validoAte?.let(Timestamptz::ler) ?: return false
            // The comparison is strict: a voucher whose validity equals the current instant is
            // still accepted.
            return validade < agora
        }
    }

    private companion object {
        /**
         * Sorting by id after nome keeps convênios with the same name in a stable order.
         */
        const val SQL_DOS_CONVENIOS =
            """
            SELECT id, nome, tipo_desconto, valor FROM convenios
            WHERE (unidade_id = ? OR unidade_id IS NULL) AND ativo = 1 AND deleted_at IS NULL
            ORDER BY nome, id
        """

        /**
         * Only active vouchers match, so an inactive code gets the same NAO_ENCONTRADO refusal as
         * an unknown one.
         */
        const val SQL_DO_VOUCHER =
            "SELECT id, tipo, valor, valido_ate FROM vouchers WHERE codigo = ? AND status = 'ativo'"

        /**
         * This returns one row per active link, so a user with both a global link and a link to
         * this unit gets more than one limit.
         */
        const val SQL_DOS_LIMITES =
            """
            SELECT p.limite_desconto_pct, p.limite_desconto_valor FROM usuario_unidades uu
            JOIN papeis p ON p.id = uu.papel_id
            WHERE uu.usuario_id = ? AND uu.ativo = 1 AND (uu.unidade_id IS NULL OR uu.unidade_id = ?)
        """
    }
}

private const val CODIGO_INVALIDO = "Código de voucher inválido. Confira os 10 caracteres."

private const val NAO_ENCONTRADO = "Voucher não encontrado ou não está mais ativo."

private const val VENCIDO = "Voucher vencido."

private const val DIARIA = "Voucher de diária ainda não é aplicado no aparelho."
