package com.normetra.operador.fila

import com.normetra.dados.FilaDeRetirada
import com.normetra.dados.ValidacaoDaEntrega
import com.normetra.dados.VezDaFila
import com.normetra.operador.saida.saidaDaEntregaSemPagamento
import com.normetra.operador.saida.SaidaLocal
import com.normetra.operador.texto.nomeCurto
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlin.time.Instant

// Os detalhes de cada pedido da unidade: carro, vaga, quem aceitou e quem está na vez.
private const val SQL_DOS_DETALHES = """
    SELECT p.id, p.origem, ve.marca, ve.modelo, ve.cor, va.codigo AS vaga, pe.nome, u.email, e.codigo_retirada,
        pa.nome AS nome_da_vez, ua.email AS email_da_vez
    FROM pedidos_retirada p
    LEFT JOIN estadias e ON e.id = p.estadia_id
    LEFT JOIN veiculos ve ON ve.id = e.veiculo_id
    LEFT JOIN vagas va ON va.id = e.vaga_id
    LEFT JOIN usuarios u ON u.id = p.aceito_por
    LEFT JOIN pessoas pe ON pe.id = u.pessoa_id
    LEFT JOIN usuarios ua ON ua.id = p.atribuido_a
    LEFT JOIN pessoas pa ON pa.id = ua.pessoa_id
    WHERE p.unidade_id = ?
"""

private const val SQL_DO_STATUS = "SELECT status FROM estadias WHERE id = ?"

// O aparelho ativo da unidade, com chave pública cadastrada, que gerou o QR.
const val APARELHO_DO_QR =
    "FROM dispositivos WHERE unidade_id = ? AND codigo = ? AND ativo = 1 AND chave_publica IS NOT NULL"

/**
 * Built on APARELHO_DO_QR, so an inactive device, one from another unit or one with no public key
 * returns no row, and the result is null.
 */
private const val SQL_DA_CHAVE = "SELECT chave_publica $APARELHO_DO_QR"

// A fila de retirada no aparelho do operador: junta num só fluxo os pedidos
// da fila e os detalhes de cada um.
class FilaLocal(private val banco: PowerSyncDatabase) : AcoesDaFila {
    private val fila = FilaDeRetirada(banco)
    private val vez = VezDaFila(banco)

    fun pedidos(unidadeId: String): Flow<List<PedidoDaFila>> {
        val pedidos = fila.observar(unidadeId)
        // Every join is a LEFT JOIN, so a request whose stay, vehicle, spot or users are missing
        // still yields a row, with those columns null.
        val detalhesDosPedidos = banco.watch(
            SQL_DOS_DETALHES,
            listOf(unidadeId),
        ) { linha -> linha.getString("id") to detalhes(linha) }
        // combine emits only after both flows have emitted, and again whenever either changes. The
        // order comes from the queue alone, so a request with no details row still appears, with
        // null details.
        return pedidos.combine(detalhesDosPedidos) { ordem, quem ->
            val doPedido = quem.toMap()
            ordem.map { PedidoDaFila(it, doPedido[it.id]) }
        }
    }

    // O rodízio da unidade: quem está na vez e a regra em uso.
    fun rodizio(unidadeId: String): RodizioDaUnidade =
        RodizioDaUnidade(unidadeId, vez.observar(unidadeId), vez.observarRegra(unidadeId))

    override suspend fun solicitar(estadiaId: String, usuarioId: String, agora: Instant) =
        fila.solicitar(estadiaId, usuarioId, agora)

    override suspend fun aceitar(pedidoId: String, versao: Int, usuarioId: String, agora: Instant) =
        fila.aceitar(pedidoId, versao, usuarioId, agora)

    override suspend fun aCaminho(pedidoId: String, agora: Instant) =
        fila.aCaminho(pedidoId, agora)

    override suspend fun pronto(pedidoId: String, agora: Instant) =
        fila.pronto(pedidoId, agora)

    override suspend fun entregar(
        pedidoId: String,
        validacao: ValidacaoDaEntrega,
        usuarioId: String,
        agora: Instant,
        entregaSemPagamentoAutorizadaPor: String?,
    ) = fila.entregar(pedidoId, validacao, usuarioId, agora, entregaSemPagamentoAutorizadaPor)

    override suspend fun cancelar(pedidoId: String, agora: Instant) = fila.cancelar(pedidoId, agora)

    /**
     * Null when the stay is no longer in this device's database, as distinct from a stay that
     * exists with some status.
     */
    override suspend fun statusDaEstadia(estadiaId: String): String? =
        banco.getOptional(SQL_DO_STATUS, listOf(estadiaId)) { it.getString("status") }

    // A saída de uma estadia paga, registrada neste aparelho.
    override suspend fun saidaDaPaga(estadiaId: String, agora: Instant) {
        SaidaLocal(banco).saidaDaPaga(estadiaId, agora)
    }

    // A saída de uma entrega sem pagamento, registrada neste aparelho.
    override suspend fun saidaSemPagamento(estadiaId: String, agora: Instant) {
        saidaDaEntregaSemPagamento(banco, estadiaId, agora)
    }

    // A chave pública do aparelho que gerou o QR, ou null se não houver.
    override suspend fun chavePublica(unidadeId: String, aparelhoCodigo: String): String? =
        banco.getOptional(SQL_DA_CHAVE, listOf(unidadeId, aparelhoCodigo)) {
            // getString is fine here because the WHERE already excludes rows whose key is null.
            it.getString("chave_publica")
        }

    // A vez do rodízio, pelo usuário desta sessão.
    override suspend fun ficarDisponivel(unidadeId: String, usuarioId: String, agora: Instant) =
        vez.ficarDisponivel(unidadeId, usuarioId, agora)

    override suspend fun pausar(unidadeId: String, usuarioId: String) =
        vez.pausar(unidadeId, usuarioId)

    override suspend fun sairDaVez(unidadeId: String, usuarioId: String, agora: Instant) =
        vez.sair(unidadeId, usuarioId, agora)

    /**
     * Every column is read as optional because any LEFT JOIN can come back empty.
     */
    private fun detalhes(linha: SqlCursor) = DetalhesDoPedido(
        origem = linha.getStringOptional("origem"),
        marca = linha.getStringOptional("marca"),
        modelo = linha.getStringOptional("modelo"),
        cor = linha.getStringOptional("cor"),
        vaga = linha.getStringOptional("vaga"),
        aceitoPor = nomeCurto(linha.getStringOptional("nome"), linha.getStringOptional("email")),
        codigoRetirada = linha.getStringOptional("codigo_retirada"),
        naVezDe = nomeCurto(
            linha.getStringOptional("nome_da_vez"),
            linha.getStringOptional("email_da_vez"),
        ),
    )
}
