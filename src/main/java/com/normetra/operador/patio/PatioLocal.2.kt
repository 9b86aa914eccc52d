package com.normetra.operador.patio

import com.normetra.dados.AberturaDeEstadia
import com.normetra.dados.TabelasDePrecoLocais
import com.normetra.dados.TipoDaEstadia
import com.normetra.operador.impressao.TicketDaEstadia
import com.powersync.PowerSyncDatabase
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * O pátio lido e gravado na base local do BrileFen.
 */
class PatioLocal(
    private val banco: PowerSyncDatabase,
    private val agora: () -> Instant,
    internal val treinamento: () -> Boolean,
    private val assinar: (TicketDaEstadia) -> String,
) : RegistroDeEntrada {

    private val tabelas = TabelasDePrecoLocais(banco)

    /** Estadias no pátio da unidade, só as do modo (treinamento ou não) atual. */
    fun estadias(unidadeId: String): Flow<List<EstadiaNoPatio>> =
        banco.watch(SQL_DO_PATIO, listOf(unidadeId) + STATUS_NO_PATIO, mapper = ::estadiaDaLinha)
            .map { lista ->
                val modo = treinamento()
                // The mode is read on each emission, so switching it only takes effect on the next
                // change in the data.
                lista.filter { it.treinamento == modo }
            }

    /** Estadias da placa no pátio da unidade, no modo atual. */
    suspend fun noPatio(placa: String, unidadeId: String): List<EstadiaNoPatio> =
        daPlaca(banco.getAll(SQL_DO_PATIO_DO_MODO, parametrosDoModo(unidadeId, treinamento()), ::linhaDoPatio), placa)

    /** A mesma consulta de [noPatio], observada. */
    fun observarNoPatio(placa: String, unidadeId: String): Flow<List<EstadiaNoPatio>> =
        banco.watch(SQL_DO_PATIO_DO_MODO, parametrosDoModo(unidadeId, treinamento()), mapper = ::linhaDoPatio)
            .map { daPlaca(it, placa) }

    override suspend fun registrar(
        placa: String,
        unidadeId: String,
        aparelhoId: Uuid,
        complemento: ComplementoDaEntrada,
    ): AberturaDeEstadia {
        // One instant serves as both the entry time and the moment used to pick the price table.
        val entrada = agora()
        // Training mode is read once so the duplicate check and the saved stay always use the same
        // mode.
        val troquinho = treinamento()
        val tipo = tipoDa(complemento)
        val base =
            AberturaDeEstadia.manual(
                placa = placa,
                unidadeId = unidadeId,
                aparelhoId = aparelhoId,
                entradaEm = entrada,
                areaId = complemento.vaga?.id,
                tabelaId = tabelas.versaoParaGravarNaEntrada(unidadeId, entrada),
                marca = complemento.marca,
                modelo = complemento.modelo,
                cor = complemento.cor,
                categoriaVeiculoId = complemento.categoriaVeiculoId,
                treinamento = troquinho,
                contratoId = complemento.contrato?.contratoId,
                tipo = tipo,
                reservaId = complemento.reserva?.reservaId,
                origem = complemento.origem,
                dispensaDispositivo = tipo == TipoDaEstadia.MENSALISTA,
            )
        // The ticket is signed from base, before the signature is set, so the signed content never
        // includes the signature itself.
        val aberta = base.copy(assinatura = assinar(TicketDaEstadia.da(base)))

        // A placa é checada e a estadia gravada na mesma transação.
        val presas =
            banco.writeTransaction { tx ->
                mesmaPlacaNoPatio(tx, aberta.placa, unidadeId, troquinho)
                    .also { if (it.isEmpty()) aberta.gravarNa(tx) }
            }
        // Thrown only after the transaction has returned, with nothing written, so a plate already
        // in the yard leaves no new stay behind.
        if (presas.isNotEmpty()) throw PlacaJaNoPatio(presas)
        return aberta
    }

    private fun tipoDa(complemento: ComplementoDaEntrada): TipoDaEstadia =
        when {
            // A monthly contract takes precedence over a reservation; a contract of any other type
            // falls through.
            complemento.contrato?.tipo == TipoDaEstadia.MENSALISTA -> TipoDaEstadia.MENSALISTA
            complemento.reserva != null -> TipoDaEstadia.RESERVA
            else -> TipoDaEstadia.AVULSO
        }
}
