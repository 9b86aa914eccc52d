package com.normetra.operador.entrada

import com.normetra.operador.mapa.VagaLivre

/**
 * Tudo que o operador já decidiu no registro que está aberto.
 */
internal data class Escolhas(
    val painel: PainelDaEntrada? = null,
    val vaga: EscolhaDaVaga = EscolhaDaVaga.Sugerida,
    val buscaDaVaga: String = "",
    val buscaDoVeiculo: String = "",
    val veiculoEscolhido: VeiculoDoCatalogo? = null,
    /** O operador mexeu na lista de modelos: vale a escolha dele, e o histórico fica de fora. */
    val veiculoManual: Boolean = false,
    val corEscolhida: CorDoVeiculo? = null,
    val corManual: Boolean = false,
    /** A cor que a câmera viu, guardada à parte para caber o "pela câmera". */
    val corDaCamera: CorDoVeiculo? = null,
    val categoria: String? = null,
    val categoriaManual: Boolean = false,

    /** A vaga preferida desta placa, quando houver. */
    val vagaPreferida: String? = null,
    val preferidaDaReserva: Boolean = false,
    val placa: String? = null,
    val historico: VeiculoConhecido? = null,

    val cadastrando: Boolean = false,
    val erroDoCadastro: String? = null,
) {
    /** Uma vaga reservada só está liberada se for a preferida desta placa. */
    fun liberada(vaga: VagaLivre): Boolean = !vaga.reservada || vaga.id == vagaPreferida

    /**
     * False whenever the preferred spot did not come from a reservation, even if the ids match.
     */
    fun daReserva(vagaId: String): Boolean = preferidaDaReserva && vagaId == vagaPreferida

    /**
     * Escolher manualmente também limpa a busca e o erro do cadastro.
     */
    fun comVeiculo(veiculo: VeiculoDoCatalogo?): Escolhas =
        copy(buscaDoVeiculo = "", veiculoEscolhido = veiculo, veiculoManual = true, erroDoCadastro = null)

    /**
     * A manual choice wins even when it is null, so clearing the model never brings the history
     * back.
     */
    fun veiculo(catalogo: CatalogoDeVeiculos): VeiculoDoCatalogo? =
        when {
            veiculoManual -> veiculoEscolhido
            // Sem escolha manual, o modelo vem do histórico, se o catálogo ainda o conhecer.
            historico != null -> catalogo.porNomes(historico.marca, historico.modelo)
            else -> null
        }

    /**
     * Priority is manual, then history, then camera; a manual color carries no origin label.
     */
    fun cor(): Pair<CorDoVeiculo?, OrigemDaSugestao?> {
        // A stored color matching no CorDoVeiculo value yields null, letting the camera color take
        // over.
        val doHistorico = historico?.cor?.let { valor -> CorDoVeiculo.entries.firstOrNull { it.valor == valor } }
        return when {
            corManual -> corEscolhida to null
            doHistorico != null -> doHistorico to OrigemDaSugestao.HISTORICO
            corDaCamera != null -> corDaCamera to OrigemDaSugestao.CAMERA
            else -> null to null
        }
    }

}
