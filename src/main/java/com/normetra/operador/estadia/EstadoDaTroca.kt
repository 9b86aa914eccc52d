package com.normetra.operador.estadia

import com.normetra.operador.mapa.VagaLivre

/** O que a tela desenha: a estadia e as vagas livres para onde trocá-la. */
data class EstadoDaTroca(
    val carregando: Boolean = true,
    val estadia: EstadiaParaTrocar? = null,
    /** Onde ela está agora, em letras da tela. "Sem vaga" por padrão. */
    val vagaAtual: String = "Sem vaga",
    val podeTrocar: Boolean = false,
    /** Por que não pode, quando não pode. */
    val aviso: String? = null,
    val busca: String = "",
    val vagas: List<VagaLivre> = emptyList(),
    val semVagaCompativel: Boolean = false,
    val confirmacao: String? = null,
    val gravando: Boolean = false,
    val erro: String? = null,
    val concluida: String? = null,
)
