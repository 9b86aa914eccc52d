package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.EstadoDasEscolhas
import com.normetra.tema.ComposicaoForaDaCobertura

// --- Veículo: marca/modelo do catálogo + cadastro na busca. ----------

@ComposicaoForaDaCobertura
@Composable
private fun ListaDeVeiculos(estado: EstadoDasEscolhas, escolhas: EscolhasDaEntradaViewModel) {
    // Non-null only when a brand is chosen without a model; it alone shows "Todas as marcas" and
    // narrows the search label to that brand's models.
    val marcaSoltaDoCatalogo = estado.marca?.takeIf { estado.modelo == null }

    Cabecalho(
        titulo = "Veículo",
        escolhas = escolhas,
        acao = {
            if (marcaSoltaDoCatalogo != null) {
                BotaoTerciario("Todas as marcas", escolhas::listaDeVeiculos)
            }
        },
    )
    Campo(
        rotulo =
            marcaSoltaDoCatalogo?.let { "Buscar modelo de ${it.nome}" }
                ?: "Buscar marca ou modelo",
        valor = estado.buscaDoVeiculo,
        aoMudar = escolhas::buscarVeiculo,
    )
    // Marked whenever no brand is set, whatever the search holds.
    OpcaoDaLista(
        texto = "Sem marca e modelo",
        marcada = estado.marca == null,
        extra = null,
        aoTocar = escolhas::semVeiculo,
    )

    // Cada linha do catálogo é escolhida direto na própria lista (até 40 resultados).
    estado.veiculosEncontrados.take(40).forEach { linha ->
        val modelo = linha.modelo
        // A row with no model stands for the brand alone; it is marked only while that brand is
        // chosen without a model.
        if (modelo == null) {
            OpcaoDaLista(
                linha.marca.nome,
                marcada = linha.marca.id == marcaSoltaDoCatalogo?.id,
                extra = "só a marca",
                aoTocar = { escolhas.escolherVeiculo(linha) },
            )
        } else {
            OpcaoDaLista(
                texto = modelo.nome,
                marcada = modelo == estado.modelo,
                extra = linha.marca.nome,
                aoTocar = { escolhas.escolherVeiculo(linha) },
            )
        }
    }
    if (estado.veiculosEncontrados.isEmpty()) {
        Vazio("Nenhuma marca ou modelo do catálogo encontrado.")
    }
    estado.cadastroOferecido?.let { oferta -> CadastroNaBusca(oferta, estado, escolhas) }
}
