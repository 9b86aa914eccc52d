package com.normetra.operador.vistoria

// ─── Textos ───────────────────────────────────────────────────────────

private const val SEM_INTERNET =
    "Sem internet: ao enviar, a vistoria fica guardada no aparelho e sobe quando a conexão voltar."

private const val FALHA_NA_CAMERA = "Não foi possível tirar a foto. Tente de novo."

/**
 * The limit in the text is Int.MAX_VALUE written with dot separators, so it must change if the
 * accepted range for the mileage changes.
 */
private const val QUILOMETRAGEM_INVALIDA = "Digite a quilometragem só com números, até 2.147.483.647."

// ─── Grade e edição ───────────────────────────────────────────────────

/**
 * As posições da grade de fotos: primeiro as do roteiro, depois as já
 * fotografadas e as das avarias em ordem de valor, por fim as que faltam —
 * cada posição uma vez só.
 */
private fun posicoesDaGrade(
    roteiro: RoteiroDaVistoria,
    fotos: Collection<PosicaoDaFoto>,
    avarias: Collection<Avaria>,
    faltantes: List<PosicaoDaFoto>,
): List<PosicaoDaFoto> =
    (
        roteiro.posicoes.map { it.posicao } +
            (fotos + avarias.map { it.area }).sortedBy { it.valor } +
            faltantes
        ).distinct()

/**
 * A edição fica fechada quando já foi guardada, ou quando a vistoria está
 * incompleta e esta edição não a está completando.
 */
private fun Edicao.fechadaCom(situacao: SituacaoDaVistoria): Boolean =
    guardada || (situacao is SituacaoDaVistoria.Incompleta && !completando)
