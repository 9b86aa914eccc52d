/*
 * Holds, as one immutable value, what the operator picks during a vehicle entry: the spot and
 * where it came from, search text and results, catalog brand and model, color, category and the
 * state of an offered registration. Derived properties turn these picks into display labels, using
 * placeholder text when a pick is missing and an optional origin tag. editado merges the picks
 * into a known vehicle, taking only the fields flagged as manual, while complemento packs the
 * current picks as they are.
 */
package com.normetra.operador.entrada

import com.normetra.dados.CategoriaDoCatalogo
import com.normetra.dados.MarcaDoCatalogo
import com.normetra.dados.ModeloDoCatalogo
import com.normetra.operador.mapa.VagaLivre
import com.normetra.operador.patio.ComplementoDaEntrada

/**
 * Tudo que o operador escolhe na entrada.
 */
data class EstadoDasEscolhas(
    val vaga: VagaLivre? = null,
    val vagaSugerida: Boolean = false,
    val vagaDoContrato: Boolean = false,
    val vagaDaReserva: Boolean = false,

    val painel: PainelDaEntrada? = null,

    val buscaDaVaga: String = "",
    val vagasEncontradas: List<VagaLivre> = emptyList(),

    val buscaDoVeiculo: String = "",
    val veiculosEncontrados: List<VeiculoDoCatalogo> = emptyList(),

    val maisUsados: List<VeiculoDoCatalogo> = emptyList(),

    val marca: MarcaDoCatalogo? = null,
    val modelo: ModeloDoCatalogo? = null,

    val veiculoDoHistorico: Boolean = false,

    val cor: CorDoVeiculo? = null,
    val corSugerida: OrigemDaSugestao? = null,

    val categoria: CategoriaDoCatalogo? = null,
    val categorias: List<CategoriaDoCatalogo> = emptyList(),
    val categoriaDoModelo: Boolean = false,

    val cadastroOferecido: CadastroOferecido? = null,
    val cadastrando: Boolean = false,
    val erroDoCadastro: String? = null,

    /**
     * Marcam os campos que o operador mudou por conta própria; só esses
     * substituem os do veículo original em [editado].
     */
    val veiculoManual: Boolean = false,
    val corManual: Boolean = false,
    val categoriaManual: Boolean = false,
) {
    /**
     * True only when a model registration is offered and no category resolves, meaning none is
     * chosen and there is not exactly one available; with two categories and none picked it is
     * true.
     */
    val cadastroPrecisaDeCategoria: Boolean
        get() = cadastroOferecido is CadastroOferecido.Modelo && categoriaDoCadastro == null

    /** A categoria escolhida ou, se houver só uma disponível, essa. */
    val categoriaDoCadastro: CategoriaDoCatalogo?
        get() = categoria ?: categorias.singleOrNull()

    val rotuloDaVaga: String
        get() = vaga?.codigo ?: "Sem vaga"
    /**
     * When several flags are set, the reservation wins over the contract, which wins over the
     * suggestion; null means no origin tag is shown.
     */
    val origemDaVaga: String?
        get() = when {
            vagaDaReserva -> "reservada"
            vagaDoContrato -> "fixa do contrato"
            vagaSugerida -> "sugerida"
            else -> null
        }

    /**
     * Joins the names that are present with a space, so a brand of "Fiat" with no model yields
     * "Fiat", and neither yields the placeholder.
     */
    val rotuloDoVeiculo: String
        get() = listOfNotNull(
            marca?.nome,
            modelo?.nome,
        ).joinToString(" ").ifEmpty { "Marca e modelo" }
    val origemDoVeiculo: String?
        get() = if (veiculoDoHistorico) {
            OrigemDaSugestao.HISTORICO.rotulo
        } else {
            null
        }

    val rotuloDaCor: String
        get() = cor?.rotulo ?: "Cor"
    /**
     * Stays null unless a color was suggested, even when a color is chosen.
     */
    val origemDaCor: String?
        get() = corSugerida?.rotulo

    val rotuloDaCategoria: String
        get() = categoria?.nome ?: "Categoria"

    /**
     * A categoria do modelo escolhido à mão prevalece; sem ela, vale a
     * categoria escolhida à mão ou a do veículo original.
     */
    fun editado(original: VeiculoConhecido): VeiculoConhecido = VeiculoConhecido(
        marca = if (veiculoManual) marca?.nome else original.marca,
        modelo = if (veiculoManual) modelo?.nome else original.modelo,
        cor = if (corManual) cor?.valor else original.cor,
        categoriaVeiculoId = (if (veiculoManual) modelo?.categoriaVeiculoId else null)
            ?: if (categoriaManual) categoria?.id else original.categoriaVeiculoId,
    )

    /**
     * Unlike editado, this ignores the manual flags, and the category comes only from the explicit
     * pick, never from the single-category fallback used by categoriaDoCadastro.
     */
    val complemento: ComplementoDaEntrada
        get() = ComplementoDaEntrada(
            vaga = vaga,
            marca = marca?.nome,
            modelo = modelo?.nome,
            cor = cor?.valor,
            categoriaVeiculoId = categoria?.id,
        )
}
