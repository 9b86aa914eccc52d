/*
 * Tests how a stay is opened. AberturaDeEstadia.manual builds the opening, and gravarNa writes it
 * inside a writeTransaction on a fresh database from comBanco. The tests then read the rows back
 * from estadias, veiculos, cobrancas and reservas. They also check the order of the tables in the
 * next upload transaction, how a known vehicle is updated, and how a monthly customer settled at
 * entry gets a paid stay with a zero charge.
 */
package com.normetra.dados

import com.normetra.dominio.Veiculo
import com.normetra.sync.comBanco
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.test.runTest

/**
 * The stored entrada_em must equal this instant's toString.
 */
private val ENTRADA = Instant.parse("2024-03-04T13:00:00Z")
/**
 * A random device id each run; no assertion depends on its value.
 */
private val APARELHO = Uuid.random()

class AberturaDeEstadiaTest {

    @Test
    fun `registra a entrada e abre a estadia`() = runTest {
        comBanco { banco ->
            val abertura = AberturaDeEstadia.manual(
                "abc-1d23", "unidade-1", APARELHO, ENTRADA, marca = "Fiat", modelo = "Uno", cor = "Prata",
            )
            banco.writeTransaction { abertura.gravarNa(it) }

            val estadia = banco.get(
                "SELECT placa, veiculo_id, status, entrada_em, numero_ticket, codigo_retirada FROM estadias WHERE id = ?",
                listOf(abertura.estadiaId.toString()),
            ) { c -> listOf("placa", "veiculo_id", "status", "entrada_em", "numero_ticket", "codigo_retirada").map(c::getString) }
            // The typed plate "abc-1d23" is stored upper-case and without the hyphen, and the
            // vehicle id is derived from that normalized plate.
            assertEquals("ABC1D23", estadia[0])
            assertEquals(Veiculo.id("ABC1D23").toString(), estadia[1])
            assertEquals(listOf("aberta", ENTRADA.toString()), estadia.subList(2, 4))
            // The ticket number has 8 characters and the pickup code has 6.
            assertEquals(8, estadia[4].length)
            assertEquals(6, estadia[5].length)
            val veiculo = banco.get("SELECT marca, modelo, cor FROM veiculos WHERE id = ?", listOf(estadia[1])) { c ->
                listOf(c.getString("marca"), c.getString("modelo"), c.getString("cor"))
            }
            assertEquals(listOf("Fiat", "Uno", "Prata"), veiculo)
            // As duas linhas vão para a fila de envio, o veículo antes da estadia.
            assertEquals(listOf("veiculos", "estadias"), banco.getNextCrudTransaction()!!.crud.map { it.table })
        }
    }

    @Test
    fun `veiculo conhecido so muda o que veio diferente`() = runTest {
        comBanco { banco ->
            fun entrada(marca: String?, modelo: String?, cor: String?) =
                AberturaDeEstadia.manual("ABC1D23", "unidade-1", APARELHO, ENTRADA, marca = marca, modelo = modelo, cor = cor)
            suspend fun veiculo() = banco.get("SELECT marca, modelo, cor FROM veiculos") { c ->
                listOf(c.getStringOptional("marca"), c.getStringOptional("modelo"), c.getStringOptional("cor"))
            }
            banco.writeTransaction { entrada("Fiat", "Uno", "Prata").gravarNa(it) }
            banco.writeTransaction { entrada(null, null, "Azul").gravarNa(it) }
            // Null fields keep what was stored, and only the colour that came in different is
            // replaced.
            assertEquals(listOf("Fiat", "Uno", "Azul"), veiculo())
            // Marca nova sem modelo não guarda o modelo da marca antiga.
            banco.writeTransaction { entrada("VW", null, null).gravarNa(it) }
            assertEquals(listOf("VW", null, "Azul"), veiculo())
            // Three openings give three stays but still one vehicle.
            assertEquals(3L, banco.get("SELECT count(*) AS n FROM estadias") { it.getLong(0)!! })
        }
    }

    @Test
    fun `mensalista com baixa na entrada nasce paga com cobranca zerada e usa a reserva`() = runTest {
        comBanco { banco ->
            banco.execute("INSERT INTO reservas (id, status) VALUES (?, ?)", listOf("reserva-1", "confirmada"))
            val abertura = AberturaDeEstadia.manual(
                "ABC1D23", "unidade-1", APARELHO, ENTRADA,
                contratoId = "contrato-1", tipo = TipoDaEstadia.MENSALISTA, reservaId = "reserva-1", baixaNaEntrada = true,
            )
            banco.writeTransaction { abertura.gravarNa(it) }
            val id = abertura.estadiaId.toString()
            assertEquals("paga", banco.get("SELECT status FROM estadias WHERE id = ?", listOf(id)) { it.getString("status") })
            val cobranca = banco.get("SELECT valor_total, detalhamento, estadia_id FROM cobrancas") { c ->
                listOf(c.getString("valor_total"), c.getString("detalhamento"), c.getString("estadia_id"))
            }
            // The charge is stored as the text "0.00", with the fixed entry breakdown, and points
            // at the new stay.
            assertEquals(listOf("0.00", DETALHAMENTO_DA_ENTRADA, id), cobranca)
            val reserva = banco.get("SELECT status, estadia_id FROM reservas") { c -> c.getString("status") to c.getString("estadia_id") }
            // The reservation becomes utilizada and is linked to the stay that was just opened.
            assertEquals("utilizada" to id, reserva)
            assertTrue(abertura.baixaNaEntrada)
        }
    }
}
