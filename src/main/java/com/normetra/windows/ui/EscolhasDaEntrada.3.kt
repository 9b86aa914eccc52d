package com.normetra.windows.ui

import androidx.compose.runtime.Composable
import com.normetra.operador.entrada.CorDoVeiculo
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.EstadoDasEscolhas
import com.normetra.operador.entrada.PainelDaEntrada
import com.normetra.tema.ComposicaoForaDaCobertura

// Lists the choices of the open entry panel: vaga, veiculo, cor or categoria.
@ComposicaoForaDaCobertura
@Composable
private fun ListaDaEscolha(
    painel: PainelDaEntrada,
    estado: EstadoDasEscolhas,
    escolhas: EscolhasDaEntradaViewModel,
) {
    when (painel) {
        PainelDaEntrada.VEICULO -> ListaDeVeiculos(estado, escolhas)

        PainelDaEntrada.VAGA -> {
            Cabecalho("Vaga", escolhas)
            Campo("Buscar vaga", estado.buscaDaVaga, escolhas::buscarVaga)
            OpcaoDaLista("Sem vaga", estado.vaga == null, null, escolhas::semVaga)
            // Only the first 40 matches are drawn; any further matches stay unlisted until the
            // search narrows them.
            estado.vagasEncontradas.take(40).forEach { vaga ->
                OpcaoDaLista(
                    texto = vaga.rotulo,
                    marcada = vaga.id == estado.vaga?.id,
                    extra = vaga.tipo.sigla,
                    aoTocar = { escolhas.escolherVaga(vaga.id) },
                )
            }
            // Tests the full result list, so this message appears only when nothing matched, never
            // because of the 40-row cap.
            if (estado.vagasEncontradas.isEmpty()) Vazio("Nenhuma vaga livre encontrada para este veículo.")
        }

        PainelDaEntrada.COR -> {
            Cabecalho("Cor", escolhas)
            // Choosing null clears the colour.
            OpcaoDaLista("Sem cor", estado.cor == null, null) { escolhas.escolherCor(null) }
            CorDoVeiculo.entries.forEach { cor ->
                OpcaoDaLista(cor.rotulo, cor == estado.cor, null) { escolhas.escolherCor(cor) }
            }
        }

        PainelDaEntrada.CATEGORIA -> {
            Cabecalho("Categoria", escolhas)
            OpcaoDaLista("Sem categoria", estado.categoria == null, null) {
                escolhas.escolherCategoria(null)
            }
            estado.categorias.forEach { categoria ->
                OpcaoDaLista(categoria.nome, categoria.id == estado.categoria?.id, null) {
                    escolhas.escolherCategoria(categoria)
                }
            }
            if (estado.categorias.isEmpty()) {
                Vazio("Nenhuma categoria de veículo cadastrada na rede.")
            }
        }
    }
}
