package com.normetra.operador.vistoria

import com.normetra.operador.texto.quantidade

/**
 * Tudo o que a tela de vistoria precisa desenhar. A UI não decide nada, só mostra isto.
 *
 * Já chega resolvido aqui: se a posição é obrigatória ([RoteiroDaVistoria.obrigatorias]/[faltantes]),
 * que fotos o operador já fez ([fotos]), quais estão faltando ([incompleta]). A tela só conta e desenha.
 */
data class EstadoDaVistoria(
    val momento: MomentoDaVistoria = MomentoDaVistoria.ENTRADA,
    val permitida: Boolean = false,
    val offline: Boolean = false,
    /** A posição para a qual a câmera está apontada agora. */
    val posicao: PosicaoDaFoto = RoteiroDaVistoria.PADRAO.posicoes.first().posicao,
    val fotos: Map<PosicaoDaFoto, FotoCapturada> = emptyMap(),
    /** Avarias deste momento. Cada uma aponta para a posição onde foi marcada ([Avaria.area]). */
    val avarias: Set<Avaria> = emptySet(),
    val campos: CamposDaVistoria = CamposDaVistoria(),
    val guardada: Boolean = false,
    val situacao: SituacaoDaVistoria? = null,
    val erroDaCamera: String? = null,
    /** Em andamento: enquanto dura, os dados congelam ([dadosEditaveis]). */
    val completando: Boolean = false,
    /** O que esta tela fotografa, como dado, não como código. */
    val roteiro: RoteiroDaVistoria = RoteiroDaVistoria.PADRAO
) {
    /** Ainda dá pra mexer? Só antes de guardar. */
    val editavel: Boolean get() = !guardada

    /** As posições que a grade mostra. */
    val posicoesDaGrade: List<PosicaoDaFoto>
        get() = posicoesDaGrade(roteiro, fotos.keys, avarias, faltantes)

    /** Os dados congelam também enquanto [completando]. */
    val dadosEditaveis: Boolean get() = editavel && !completando

    /** A situação, quando o servidor marcou que faltam fotos. */
    val incompleta: SituacaoDaVistoria.Incompleta?
        get() = situacao as? SituacaoDaVistoria.Incompleta

    /** As posições que o servidor marcou na incompleta. Vazio se não tem nada a completar. */
    private val faltantes: List<PosicaoDaFoto> get() = incompleta?.posicoes ?: emptyList()

    /** Tem vistoria guardada esperando fotos? */
    val podeCompletar: Boolean get() = permitida && guardada && incompleta != null

    /** Precisa de ao menos uma foto e da quilometragem sem erro. */
    val podeEnviar: Boolean
        get() = editavel && fotos.isNotEmpty() && campos.erroDaQuilometragem == null

    /** Enviar é o gesto principal da tela. */
    val enviarEhAPrincipal: Boolean get() = permitida && editavel

    /** Aviso de offline só faz sentido quando ainda dá pra enviar. */
    val avisoOffline: String?
        get() = "Sem internet: ao enviar, a vistoria fica guardada no aparelho e sobe quando a conexão voltar."
            .takeIf { offline && editavel }

    /** Letreiro do envio. Na incompleta, nomeia as posições que faltam (pelo rótulo, não a
     *  sigla) para o operador saber onde voltar. */
    val textoDoEnvio: String?
        get() {
            // The server's incomplete-photo situation takes precedence over the ordinary situation
            // text; only then are positions named by the route's label.
            val faltam = incompleta
            return if (faltam == null) situacao?.texto(offline) else faltam.textoPelo(roteiro::rotuloDe)
        }

    val enviada: Boolean get() = situacao is SituacaoDaVistoria.Enviada

    val naoEnviada: Boolean get() = situacao is SituacaoDaVistoria.NaoEnviada

    /** Ex.: "<título> · 6 de 10 fotos · 4 de 5 obrigatórias". A tela não sabe contar. */
    val resumo: String
        get() {
            // Counts every captured photo, while the total counts grid positions, so with 6 photos
            // over 10 positions the summary reads "6 de 10 fotos".
            val feitas = fotos.size
            val total = grade.size
            val obrigatorias = grade.filter { it.obrigatoria }
            // With no mandatory position the whole snippet is dropped, so the summary never shows
            // "0 de 0 obrigatórias".
            val trecho = if (obrigatorias.isEmpty()) {
                ""
            } else {
                // Mandatory here includes positions the server flagged, so a flagged position
                // raises this count even if the route does not require it.
                val obrigFeitas = obrigatorias.count { it.feita }
                " · $obrigFeitas de ${obrigatorias.size} obrigatórias"
            }
            return "${momento.titulo} · $feitas de $total fotos$trecho"
        }

    val rotuloDasAvarias: String get() = quantidade(avarias.size, "avaria", "avarias")

    /** "Tirar de novo" quando a posição já tem foto, senão "Tirar foto", seguido do rótulo da posição. */
    val rotuloDaCaptura: String
        get() = "${if (posicao in fotos) "Tirar de novo" else "Tirar foto"} · ${roteiro.rotuloDe(posicao)}"

    /** Os tipos de avaria marcados na posição atual. */
    val avariasDaPosicao: Set<TipoDeAvaria>
        get() = avarias.filter { it.area == posicao }.map { it.tipo }.toSet()

    /** As obrigatórias da grade ainda sem foto. Null quando não falta nenhuma ou não dá mais
     *  pra editar. */
    val avisoDasObrigatorias: String?
        get() = grade.filter { it.obrigatoria && !it.feita }
            .takeIf { editavel && it.isNotEmpty() }
            ?.joinToString(prefix = "Sem foto obrigatória: ") { it.rotulo }


    /**
     * Rebuilt on every read; resumo and avisoDasObrigatorias each build their own copy, so all of
     * them follow the current photos, damage and situation.
     */
    val grade: List<FotoNaGrade>
        get() = posicoesDaGrade.map { pos ->
            FotoNaGrade(
                posicao = pos,
                feita = pos in fotos,
                comAvaria = avarias.any { it.area == pos },
                escolhida = pos == posicao,
                // vem da situação da vistoria (a posição que o servidor acusou), não de um campo salvo
                faltante = pos in faltantes,
                rotulo = roteiro.rotuloDe(pos),
                // Exigida pelo servidor (faltante) ou pelo roteiro.
                obrigatoria = pos in faltantes || pos in roteiro.obrigatorias
            )
        }
}
