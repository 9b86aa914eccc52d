package com.normetra.windows.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import com.normetra.operador.estadia.TrocaDeVagaViewModel
import com.normetra.operador.impressao.ReimpressaoDoTicketViewModel
import com.normetra.operador.mapa.AndarDoMapa
import com.normetra.operador.mapa.DesenhoDoAndar
import com.normetra.operador.mapa.EstadoDoMapa
import com.normetra.operador.mapa.MapaViewModel
import com.normetra.operador.mapa.Ponto
import com.normetra.operador.mapa.SetorDoMapa
import com.normetra.operador.mapa.SituacaoDaVaga
import com.normetra.operador.mapa.VagaDoMapa
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.recibo.ReciboViewModel
import com.normetra.operador.cor.CorDoSetor
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.pmShapes
import com.normetra.ui.Bordas
import kotlinx.coroutines.CoroutineScope

/**
 * O mapa da unidade: a ocupação, os andares, os filtros e a planta do andar escolhido. A vaga
 * selecionada abre o detalhe ao lado, com a troca de vaga, a reimpressão e o recibo da estadia.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDoMapa(
    moldura: MolduraDaUnidade,
    tela: Tela.Mapa,
    mapa: MapaViewModel,
    criarTroca: (CoroutineScope, String) -> TrocaDeVagaViewModel,
    criarReimpressao: (CoroutineScope, String) -> ReimpressaoDoTicketViewModel,
    criarRecibo: (CoroutineScope, String) -> ReciboViewModel,
) {
    val estado by mapa.estado.collectAsState()
    // Troca de vaga aberta para a estadia escolhida (via a vaga ocupada selecionada).
    var trocando by remember { mutableStateOf<String?>(null) }
    // Reimpressão aberta para a estadia escolhida (via a vaga ocupada selecionada).
    var reimprimindo by remember { mutableStateOf<String?>(null) }
    // Emissão de recibo aberta para a estadia escolhida (via a vaga ocupada selecionada).
    var emitindoRecibo by remember { mutableStateOf<String?>(null) }
    TelaDaUnidade(moldura, tela, "Mapa") {
        val andar = estado.andar
        when {
            estado.carregando -> Text("Carregando o mapa…", style = PmType.corpo)
            estado.semVagas -> AvisoNeutro("Nenhuma vaga cadastrada nesta unidade. Cadastre no painel, em Estrutura.")
            // With no floor chosen and nothing loading, the area is left empty.
            andar == null ->
                Unit
            else -> {
                Cabecalho(estado, mapa)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                    ) {
                        Planta(andar, estado, mapa)
                    }
                    // The detail column exists only while a vaga is selected, so clearing the
                    // selection also hides any open panel.
                    estado.selecionada?.let { vaga ->
                        Column(
                            Modifier
                                .width(MedidasDoMapa.detalhe)
                                .heightIn(min = MedidasDoMapa.detalhe),
                            verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                        ) {
                            VagaSelecionada(
                                vaga,
                                { estadiaId -> moldura.navegacao.abrirSaida(estadiaId) },
                                { estadiaId -> trocando = estadiaId },
                                { estadiaId -> reimprimindo = estadiaId },
                                { estadiaId -> emitindoRecibo = estadiaId },
                            )
                            // An open panel is shown only while its estadia matches the occupant
                            // of the selected vaga. Selecting another vaga hides it without
                            // clearing the state, so returning to the same occupied vaga shows it
                            // again.
                            trocando?.takeIf { it == vaga.ocupante?.estadiaId }?.let { estadiaId ->
                                TrocaDaVagaOcupada(estadiaId, criarTroca) { trocando = null }
                            }
                            (reimprimindo?.takeIf { it == vaga.ocupante?.estadiaId })?.let { estadiaId ->
                                ReimpressaoDaEstadia(estadiaId, criarReimpressao) { reimprimindo = null }
                            }
                            (emitindoRecibo?.takeIf { it == vaga.ocupante?.estadiaId })?.let { estadiaId ->
                                ReciboDaEstadia(estadiaId, criarRecibo) { emitindoRecibo = null }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Ocupação, andares e filtros: a taxa e o resumo, um botão por andar (o escolhido em destaque),
 * os filtros embaixo e, se houver, o aviso de falta de vaga.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Cabecalho(
    estado: EstadoDoMapa,
    mapa: MapaViewModel,
) {
    val ocupacao = estado.mapa.ocupacao
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
    ) {
        Column(Modifier.weight(1f)) {
            Text("${ocupacao.percentual} %", style = tabular(PmType.valorGrande))
            Text(
                ocupacao.resumo,
                style = tabular(PmType.corpoSm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        estado.mapa.andares.forEach { opcao ->
            if (opcao.id == estado.andar?.id) {
                // The current floor's button is highlighted and does nothing when tapped.
                BotaoPrimario(opcao.nome, { }, Modifier.width(IntrinsicSize.Max))
            } else {
                BotaoSecundario(opcao.nome, { mapa.escolherAndar(opcao.id) })
            }
        }
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        estado.filtros.forEach { opcao ->
            if (opcao.marcado) BotaoPrimario(opcao.rotulo, { }, Modifier.width(IntrinsicSize.Max))
            else BotaoSecundario(opcao.rotulo, { mapa.filtrar(opcao.filtro) })
        }
    }
    estado.mapa.avisoSemVaga?.let { aviso ->
        Text(aviso, style = tabular(PmType.corpoSm), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * A planta: a versão desenhada, se o estado pede e o andar tem desenho; senão a grade, setor
 * por setor.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Planta(
    andar: AndarDoMapa,
    estado: EstadoDoMapa,
    mapa: MapaViewModel,
) {
    val desenho = andar.desenho
    // The drawn map is used only when the state asks for it and this floor has a drawing.
    // Otherwise the grid is shown.
    if (estado.desenhado && desenho != null) {
        MapaDesenhado(desenho, estado, mapa)
    } else {
        // The warning does not stop the sector loop that follows.
        if (andar.vagas.isEmpty()) {
            AvisoNeutro("Nenhuma vaga cadastrada neste andar.")
        }
        andar.setores.forEach { setor -> Setor(setor, estado, mapa) }
    }
}

/**
 * A planta desenhada: os elementos do local embaixo e as vagas por cima, na escala da largura
 * disponível. A vaga fora do filtro fica esmaecida; tocar uma vaga a seleciona.
 */
@ComposicaoForaDaCobertura
@Composable
private fun MapaDesenhado(
    desenho: DesenhoDoAndar,
    estado: EstadoDoMapa,
    mapa: MapaViewModel,
) {
    val medidor = rememberTextMeasurer()
    val esquema = MaterialTheme.colorScheme
    // coresDa é @Composable: as cores são lidas aqui, fora do Canvas.
    val coresDasSituacoes = SituacaoDaVaga.entries.associateWith { coresDa(it) }
    val estiloDoCodigo = tabular(PmType.rotulo).copy(fontWeight = FontWeight.SemiBold)
    val estiloDoElemento = PmType.legenda.copy(color = esquema.onSurfaceVariant)
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val densidade = LocalDensity.current
        // constraints.maxWidth is in pixels, so escala maps drawing units to pixels.
        val escala = DesenhoNaTela.escala(desenho, constraints.maxWidth.toDouble())
        // The height keeps the drawing's aspect ratio at the width-based scale. The pixel result
        // is converted to dp for the modifier.
        val altura = with(densidade) { (desenho.altura * escala).toFloat().toDp() }
        val pintado = Modifier
            .fillMaxWidth()
            .height(altura)
            .clip(pmShapes.medium)
            .background(esquema.surface)
            .border(Bordas.fina, esquema.outlineVariant, pmShapes.medium)
        Canvas(
            pintado.pointerInput(desenho, escala) {
                detectTapGestures { toque ->
                    // O toque cai na vaga cujo contorno o contém; a pintada por último fica por cima.
                    val tocada = desenho.vagas.lastOrNull { desenhada ->
                        val pontos = DesenhoNaTela.contorno(desenhada.geometria)
                        // Even-odd ray casting: a horizontal ray from the touch flips "dentro" at
                        // each edge it crosses, so an odd count means inside. The contour is in
                        // drawing units, so each vertex is scaled to pixels to match the touch
                        // offset.
                        var dentro = false
                        // j starts at the last vertex so the first edge checked is the closing
                        // one, from the last point back to the first.
                        var j = pontos.lastIndex
                        for (i in pontos.indices) {
                            val xi = pontos[i].x * escala
                            val yi = pontos[i].y * escala
                            val xj = pontos[j].x * escala
                            val yj = pontos[j].y * escala
                            // The edge only counts when its ends lie on opposite sides of the
                            // touch's y. That also guarantees yi != yj, so the division below
                            // never divides by zero, including on horizontal edges.
                            if ((yi > toque.y) != (yj > toque.y) &&
                                toque.x < (xj - xi) * (toque.y - yi) / (yj - yi) + xi
                            ) {
                                dentro = !dentro
                            }
                            j = i
                        }
                        dentro
                    }
                    tocada?.let { mapa.selecionar(it.vaga.id) }
                }
            },
        ) {
            // Elementos do local, o que fica embaixo.
            desenho.elementos.forEach { elemento ->
                val contorno = DesenhoNaTela.contorno(elemento.geometria)
                val caminho = caminhoDo(contorno, escala)
                drawPath(caminho, esquema.surfaceVariant)
                drawPath(
                    caminho,
                    esquema.outline,
                    style = Stroke(MedidasDoMapa.contorno.toPx()),
                )
                rotuloNoCentro(
                    this,
                    medidor,
                    elemento.rotulo ?: elemento.tipo.rotulo,
                    contorno,
                    escala,
                    estiloDoElemento,
                )
            }
            // As vagas, por cima, na cor da situação; fora do filtro, esmaecidas.
            desenho.vagas.forEach { desenhada ->
                val vaga = desenhada.vaga
                // getValue cannot miss, because the map was built from every SituacaoDaVaga entry.
                val (fundo, texto) = coresDasSituacoes.getValue(vaga.situacao)
                // Faded vagas still stay tappable, because the tap test in MapaDesenhado ignores
                // the filter.
                val transparencia = if (estado.filtro.atende(vaga)) 1f else 0.35f
                val contorno = DesenhoNaTela.contorno(desenhada.geometria)
                val caminho = caminhoDo(contorno, escala)
                val selecionada = vaga.id == estado.selecionada?.id
                drawPath(caminho, fundo, alpha = transparencia)
                drawPath(
                    caminho,
                    if (selecionada) esquema.primary else esquema.outlineVariant,
                    alpha = transparencia,
                    style = Stroke(if (selecionada) Bordas.forte.toPx() else Bordas.fina.toPx()),
                )
                rotuloNoCentro(
                    this,
                    medidor,
                    vaga.codigo,
                    contorno,
                    escala,
                    estiloDoCodigo.copy(color = texto.copy(alpha = transparencia)),
                )
            }
        }
    }
}

/** O contorno em pixels desta escala, como caminho fechado. */
@ComposicaoForaDaCobertura
private fun caminhoDo(
    contorno: List<Ponto>,
    escala: Double,
): Path {
    val path = Path()
    contorno.forEachIndexed { indice, ponto ->
        val x = (ponto.x * escala).toFloat()
        val y = (ponto.y * escala).toFloat()
        // The first point starts the path and the rest extend it. An empty contour yields an empty
        // path.
        if (indice == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing adds the edge from the last point back to the first, so the fill and stroke cover
    // the whole polygon.
    path.close()
    return path
}

/** Escreve o rótulo, numa linha, no centro do polígono. */
@ComposicaoForaDaCobertura
private fun rotuloNoCentro(
    drawScope: DrawScope,
    medidor: TextMeasurer,
    texto: String,
    contorno: List<Ponto>,
    escala: Double,
    estilo: TextStyle,
) {
    // maxLines = 1 keeps the label on one line, so its measured size centres correctly on the
    // polygon.
    val medido = medidor.measure(texto, estilo, maxLines = 1)
    val centro = DesenhoNaTela.centro(contorno)
    drawScope.drawText(
        medido,
        topLeft = Offset(
            (centro.x * escala).toFloat() - medido.size.width / 2f,
            (centro.y * escala).toFloat() - medido.size.height / 2f,
        ),
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun Setor(
    setor: SetorDoMapa,
    estado: EstadoDoMapa,
    mapa: MapaViewModel,
) {
    // The grid drops vagas that fail the filter, while the drawn map only fades them. The count in
    // the title is the filtered count.
    val vagas = setor.vagas.filter { estado.filtro.atende(it) }
    // A sector with nothing left after filtering renders neither its title nor its grid.
    if (vagas.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When CorDoSetor.rgb gives null, the colour dot is omitted and only the title is shown.
        CorDoSetor.rgb(setor.cor)?.let { cor ->
            Box(
                Modifier
                    .size(MedidasDoMapa.corDoSetor)
                    .clip(CircleShape)
                    .background(Color(0xFF000000 or cor.toLong())),
            )
        }
        TituloDeSecao("${setor.nome} · ${vagas.size}")
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        vagas.forEach { vaga ->
            Vaga(vaga, vaga.id == estado.selecionada?.id) { mapa.selecionar(vaga.id) }
        }
    }
}

/** Uma vaga da grade: o código e, se houver, a sigla do tipo, na cor da situação. */
@ComposicaoForaDaCobertura
@Composable
private fun Vaga(
    vaga: VagaDoMapa,
    selecionada: Boolean,
    aoTocar: () -> Unit,
) {
    val (fundo, texto) = coresDa(vaga.situacao)
    Box(
        Modifier
            .size(MedidasDoMapa.vaga)
            .clip(pmShapes.medium)
            .background(fundo)
            .border(
                if (selecionada) Bordas.forte else Bordas.fina,
                if (selecionada) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                pmShapes.medium,
            )
            .clickable(onClick = aoTocar),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                vaga.codigo,
                style = tabular(PmType.rotulo),
                color = texto,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            vaga.tipo.sigla?.let { sigla ->
                Text(sigla, style = PmType.legenda, color = texto, maxLines = 1)
            }
        }
    }
}

/** Fundo e texto de cada situação; a grade e a planta usam a mesma paleta. */
@ComposicaoForaDaCobertura
@Composable
private fun coresDa(situacao: SituacaoDaVaga): Pair<Color, Color> {
    val status = LocalPmStatus.current
    // Every SituacaoDaVaga needs a branch here. Both the grid and the drawn map take their colours
    // from this one function.
    return when (situacao) {
        SituacaoDaVaga.LIVRE -> status.statusSucessoContainer to status.statusSucessoOnContainer
        SituacaoDaVaga.OCUPADA -> status.statusInfoContainer to status.statusInfoOnContainer
        SituacaoDaVaga.RESERVADA ->
            status.statusAlertaContainer to
                status.statusAlertaOnContainer
        SituacaoDaVaga.BLOQUEADA ->
            MaterialTheme.colorScheme.surfaceVariant to
                MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * O painel da troca de vaga da estadia, aberto no próprio mapa; o model é criado de novo a cada
 * estadia.
 */
@ComposicaoForaDaCobertura
@Composable
private fun TrocaDaVagaOcupada(
    estadiaId: String,
    criarTroca: (CoroutineScope, String) -> TrocaDeVagaViewModel,
    aoFechar: () -> Unit,
) {
    val escopo = rememberCoroutineScope()
    // Keyed by estadiaId, so a different estadia gets a fresh model instead of reusing the
    // previous one. The scope belongs to this composition and ends when the panel leaves it.
    val model = remember(estadiaId) { criarTroca(escopo, estadiaId) }
    PainelDaTrocaDeVaga(model, aoFechar)
}

/**
 * O detalhe da vaga selecionada; ocupada, oferece a saída, a troca de vaga, a reimpressão do
 * ticket e, se a estadia emite, o recibo.
 */
@ComposicaoForaDaCobertura
@Composable
private fun VagaSelecionada(
    vaga: VagaDoMapa,
    aoRegistrarSaida: (String) -> Unit,
    aoMudarDeVaga: (String) -> Unit,
    aoReimprimir: (String) -> Unit,
    aoImprimirRecibo: (String) -> Unit,
) {
    Painel {
        Text("Vaga ${vaga.codigo}", style = PmType.titulo2)
        Text(
            "${vaga.setor} · ${vaga.tipo.rotulo} · ${vaga.situacao.rotulo}",
            style = PmType.corpo,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // A free, reserved or blocked vaga shows only its code and description, with no actions.
        vaga.ocupante?.let { ocupante ->
            PlacaComSelo(ocupante.placa, ocupante.mensalista)
            Text("Entrada ${ocupante.entrada} · ${ocupante.permanencia}", style = tabular(PmType.corpo))
            BotaoPrimario("Registrar saída", { aoRegistrarSaida(ocupante.estadiaId) })
            BotaoSecundario("Mudar de vaga", { aoMudarDeVaga(ocupante.estadiaId) })
            BotaoSecundario("Reimprimir ticket", { aoReimprimir(ocupante.estadiaId) })
            // The receipt button is offered only when the estadia issues receipts. The other three
            // actions appear for any occupied vaga.
            if (ocupante.emiteRecibo) {
                BotaoSecundario("Imprimir recibo", { aoImprimirRecibo(ocupante.estadiaId) })
            }
        }
    }
}
