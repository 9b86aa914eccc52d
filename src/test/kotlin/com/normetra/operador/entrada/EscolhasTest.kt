/*
 * Walks through the vehicle choices on the entry screen, backed by catalog tables. It covers the
 * most-used list, search, picking brand, model, colour and category, and registering a new brand
 * and model from the search text. EscolhasDaEntradaViewModel combines the catalog flows with the
 * usage counts, and uses CadastroDoCatalogoLocal for writes. Each action is followed by waiting on
 * estado. A new model cannot be registered until a category is chosen, so the test follows that
 * order.
 */
package com.normetra.operador.entrada

import com.normetra.dados.CadastroDoCatalogoLocal
import com.normetra.dados.CatalogoLocal
import com.normetra.operador.patio.AGORA
import com.normetra.operador.patio.ate
import com.normetra.operador.patio.comBanco
import com.normetra.operador.patio.linhas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class EscolhasTest {
    @Test
    fun `escolhe marca, modelo, cor e categoria do catalogo e cadastra marca e modelo novos`() = runBlocking {
        comBanco { banco ->
            banco.execute("INSERT INTO categorias_veiculo (id, codigo, nome, ativo) VALUES ('cat-p', 'passeio', 'Passeio', 1), ('cat-m', 'moto', 'Moto', 1)")
            banco.execute("INSERT INTO marcas_veiculo (id, origem, nome, nome_normalizado, ativo, oculto) VALUES ('m-vw', 'sistema', 'Volkswagen', 'volkswagen', 1, 0)")
            // 'mo-up' is marked oculto = 1, so it must not show up in searches.
            banco.execute(
                """INSERT INTO modelos_veiculo (id, origem, marca_veiculo_id, categoria_veiculo_id, nome, nome_normalizado, ativo, oculto) VALUES
                   ('mo-gol', 'sistema', 'm-vw', 'cat-p', 'Gol', 'gol', 1, 0),
                   ('mo-up', 'sistema', 'm-vw', 'cat-p', 'Up', 'up', 1, 1)""",
            )
            // A usage count on 'mo-gol' makes it the only entry in maisUsados.
            banco.execute("INSERT INTO uso_do_catalogo (id, contagem, ultimo_uso_ms) VALUES ('mo-gol', 3, 0)")
            val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            try {
                // Como MontagemDoOperador.edicaoDaEntrada monta as escolhas (sem vagas nem reconhecimento).
                val catalogo = CatalogoLocal(banco)
                val escolhas = EscolhasDaEntradaViewModel(
                    escopo = escopo,
                    escopoDaGravacao = escopo,
                    vagasLivres = flowOf(emptyList()),
                    marcas = catalogo.observarMarcas(),
                    categorias = catalogo.observarCategorias(),
                    modelos = catalogo.observarModelos(),
                    uso = UsoDoCatalogoLocal(banco).observar(),
                    cadastro = CadastroDoCatalogoLocal(banco) { AGORA },
                )
                // The test waits until both the usage flow and the category flow have arrived
                // before checking either.
                val inicio = withTimeout(10_000) { escolhas.estado.ate { it.maisUsados.isNotEmpty() && it.categorias.size == 2 } }
                assertEquals(listOf("Volkswagen Gol"), inicio.maisUsados.map { it.nome })
                // Categories are listed by name, so "Moto" comes before "Passeio" even though it
                // was inserted second.
                assertEquals(listOf("Moto", "Passeio"), inicio.categorias.map { it.nome })

                // O modelo oculto não aparece na busca; o Gol traz a categoria dele.
                escolhas.buscarVeiculo("volks")
                // The search matches the brand itself and its visible model. The hidden Up is left
                // out.
                val achados = withTimeout(10_000) { escolhas.estado.ate { it.buscaDoVeiculo == "volks" } }.veiculosEncontrados
                // The list is sorted before comparing, so only which results appear is checked,
                // not their order.
                assertEquals(listOf("Volkswagen", "Volkswagen Gol"), achados.map { it.nome }.sorted())
                escolhas.escolherVeiculo(achados.first { it.modelo?.id == "mo-gol" })
                escolhas.escolherCor(CorDoVeiculo.PRATA)
                val gol = withTimeout(10_000) { escolhas.estado.ate { it.modelo != null && it.cor != null } }
                // Choosing the Gol also fills in its catalog category, Passeio, without a separate
                // choice.
                assertEquals(listOf("Volkswagen", "Gol", "Prata", "Passeio"), listOf(gol.marca?.nome, gol.modelo?.nome, gol.cor?.rotulo, gol.categoria?.nome))

                // Marca nova, e depois um modelo nela, que pede a categoria.
                escolhas.semVeiculo()
                escolhas.buscarVeiculo("Chery")
                // Nothing in the catalog matches "Chery", so the view model offers to register it
                // as a brand.
                withTimeout(10_000) { escolhas.estado.ate { it.cadastroOferecido == CadastroOferecido.Marca("Chery") } }
                escolhas.cadastrarDaBusca()
                // cadastrando false means the write has finished, and the new brand becomes the
                // current choice.
                val chery = withTimeout(10_000) { escolhas.estado.ate { it.marca?.nome == "Chery" && !it.cadastrando } }.marca!!
                escolhas.buscarVeiculo("Tiggo 5x")
                // With Chery chosen, the next unmatched text is offered as a model of that brand.
                withTimeout(10_000) { escolhas.estado.ate { it.cadastroOferecido == CadastroOferecido.Modelo(chery, "Tiggo 5x") } }
                escolhas.cadastrarDaBusca()
                // No category has been chosen yet, so the first attempt to register the model only
                // sets erroDoCadastro.
                assertEquals(
                    "Escolha a categoria do veículo para cadastrar o modelo.",
                    withTimeout(10_000) { escolhas.estado.ate { it.erroDoCadastro != null } }.erroDoCadastro,
                )
                escolhas.escolherCategoria(inicio.categorias.first { it.id == "cat-p" }, fechar = false)
                withTimeout(10_000) { escolhas.estado.ate { it.categoria?.id == "cat-p" } }
                // The same registration is attempted again now that Passeio is chosen.
                escolhas.cadastrarDaBusca()
                val tiggo = withTimeout(10_000) { escolhas.estado.ate { it.modelo?.nome == "Tiggo 5x" && !it.cadastrando } }
                assertEquals("Chery" to "Passeio", tiggo.marca?.nome to tiggo.categoria?.nome)
                // New rows are written with origem 'rede', which keeps them apart from the seeded
                // 'sistema' rows.
                assertEquals(
                    listOf(mapOf("nome" to "Tiggo 5x", "marca_veiculo_id" to chery.id, "categoria_veiculo_id" to "cat-p", "origem" to "rede")),
                    banco.linhas("SELECT nome, marca_veiculo_id, categoria_veiculo_id, origem FROM modelos_veiculo WHERE origem = 'rede'"),
                )
                assertEquals("Chery", banco.linhas("SELECT nome FROM marcas_veiculo WHERE id = ?", chery.id).single()["nome"])
            } finally {
                escopo.cancel()
            }
        }
    }
}
