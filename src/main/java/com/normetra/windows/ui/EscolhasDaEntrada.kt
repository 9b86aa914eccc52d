/*
 * Draws the choice fields of an entry form (space, make and model, color, category) and the list
 * panel that opens from them. Each field shows a label from EstadoDasEscolhas, and a tap hands a
 * PainelDaEntrada to escolhas.abrir. Whichever panel estado.painel names is then listed by
 * ListaDaEscolha, but only while editing is enabled. Every option, the catalog search and the
 * "Fechar" button act only through EscolhasDaEntradaViewModel, while the state is only read here.
 * EscolhasDaEntrada adds the space field and origin hints, EscolhasDoVeiculo leaves both out, and
 * both start with the most-used vehicle pills from MaisUsados.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.entrada.EstadoDasEscolhas
import com.normetra.operador.entrada.PainelDaEntrada
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import androidx.compose.runtime.remember
import com.normetra.operador.entrada.CorDoVeiculo
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.normetra.tema.PmType
import com.normetra.ui.Bordas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.text.style.TextOverflow
import com.normetra.tema.LocalPmAcao
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import com.normetra.operador.entrada.CadastroOferecido
import com.normetra.operador.entrada.VeiculoDoCatalogo
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.pmShapes

/**
 * Shows the space field plus the vehicle fields, each with its origin text as the extra. Callbacks
 * are built inline on each composition, while EscolhasDoVeiculo remembers them per view model.
 */
@ComposicaoForaDaCobertura
@Composable
fun EscolhasDaEntrada(
    estado: EstadoDasEscolhas,
    escolhas: EscolhasDaEntradaViewModel,
    habilitado: Boolean,
) {
    TituloDeSecao("Veículo e vaga")
    MaisUsados(estado, habilitado, escolhas::escolherVeiculo)

    // vazio greys the value text in CampoDeEscolha, and origemDaVaga, when not null, appears
    // beside it in the success color.
    CampoDeEscolha(
        rotulo = "Vaga",
        valor = estado.rotuloDaVaga,
        vazio = estado.vaga == null,
        extra = estado.origemDaVaga,
        habilitado = habilitado,
        aoTocar = { escolhas.abrir(PainelDaEntrada.VAGA) },
    )
    CampoDeEscolha(
        rotulo = "Marca e modelo",
        valor = estado.rotuloDoVeiculo,
        vazio = estado.marca == null,
        extra = estado.origemDoVeiculo,
        habilitado = habilitado,
        aoTocar = { escolhas.abrir(PainelDaEntrada.VEICULO) },
    )
    // Both columns have weight 1f, so Cor and Categoria split the row width evenly with an s3 gap.
    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
        Column(modifier = Modifier.weight(1f)) {
            CampoDeEscolha(
                rotulo = "Cor",
                valor = estado.rotuloDaCor,
                vazio = estado.cor == null,
                extra = estado.origemDaCor,
                habilitado = habilitado,
                aoTocar = { escolhas.abrir(PainelDaEntrada.COR) },
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            CampoDeEscolha(
                rotulo = "Categoria",
                valor = estado.rotuloDaCategoria,
                vazio = estado.categoria == null,
                extra = if (estado.categoriaDoModelo) "do modelo" else null,
                habilitado = habilitado && !estado.categoriaDoModelo,
                aoTocar = { escolhas.abrir(PainelDaEntrada.CATEGORIA) },
            )
        }
    }

    // O painel aberto só aparece com a edição habilitada.
    estado.painel?.takeIf { habilitado }?.let { painel ->
        Painel {
            ListaDaEscolha(
                painel = painel,
                estado = estado,
                escolhas = escolhas,
            )
        }
    }

}

/**
 * Os campos da ficha editáveis: a marca + modelo a partir do catálogo, a cor e a
 * categoria. Quando a categoria vem do modelo, o campo mostra "do modelo" e não abre.
 *
 * Cada campo abre um painel de escolha ([PainelDaEntrada]) no mesmo modal.
 *
 * @param habilitado `false` com a entrada fechada ou travada: os campos ficam exibidos,
 * cada um com o rótulo dizendo o que falta, mas não abrem, e o painel de escolha não aparece.
 */
@ComposicaoForaDaCobertura
@Composable
fun EscolhasDoVeiculo(
    estado: EstadoDasEscolhas,
    escolhas: EscolhasDaEntradaViewModel,
    habilitado: Boolean,
) {
    // remember keyed on the view model keeps the same callback instance between recompositions and
    // rebuilds it only when a different view model is passed in.
    val aoEscolherVeiculo = remember(escolhas) { escolhas::escolherVeiculo }
    MaisUsados(estado, habilitado, aoEscolherVeiculo)

    val aoAbrirVeiculo = remember(escolhas) { { escolhas.abrir(PainelDaEntrada.VEICULO) } }
    // extra is null on every field here, so no origin text is shown, but Categoria still shows "do
    // modelo".
    CampoDeEscolha(
        rotulo = "Marca e modelo",
        valor = estado.rotuloDoVeiculo,
        vazio = estado.marca == null,
        extra = null,
        habilitado = habilitado,
        aoTocar = aoAbrirVeiculo,
    )

    Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
        Column(modifier = Modifier.weight(1f)) {
            val aoAbrirCor = remember(escolhas) { { escolhas.abrir(PainelDaEntrada.COR) } }
            CampoDeEscolha(
                rotulo = "Cor",
                valor = estado.rotuloDaCor,
                vazio = estado.cor == null,
                extra = null,
                habilitado = habilitado,
                aoTocar = aoAbrirCor,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            val aoAbrirCategoria = remember(escolhas) { { escolhas.abrir(PainelDaEntrada.CATEGORIA) } }
            CampoDeEscolha(
                rotulo = "Categoria",
                valor = estado.rotuloDaCategoria,
                vazio = estado.categoria == null,
                extra = if (estado.categoriaDoModelo) "do modelo" else null,
                habilitado = habilitado && !estado.categoriaDoModelo,
                aoTocar = aoAbrirCategoria,
            )
        }
    }

    // Copied into a local so the null check smart-casts it to a non-null PainelDaEntrada for
    // ListaDaEscolha.
    val painel = estado.painel
    if (habilitado && painel != null) {
        Painel {
            ListaDaEscolha(painel, estado, escolhas)
        }
    }
}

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
            // "Sem vaga" is marked whenever no space is chosen and clears the choice through
            // semVaga.
            OpcaoDaLista("Sem vaga", estado.vaga == null, null, escolhas::semVaga)
            // Only the first 40 matches are drawn, marked by id and tagged with the space type's
            // sigla.
            estado.vagasEncontradas.take(40).forEach { vaga ->
                OpcaoDaLista(
                    texto = vaga.rotulo,
                    marcada = vaga.id == estado.vaga?.id,
                    extra = vaga.tipo.sigla,
                    aoTocar = { escolhas.escolherVaga(vaga.id) },
                )
            }
            // Checks the full list, so the message appears only with zero matches, never because
            // of the 40-row cut.
            if (estado.vagasEncontradas.isEmpty()) Vazio("Nenhuma vaga livre encontrada para este veículo.")
        }

        PainelDaEntrada.COR -> {
            Cabecalho("Cor", escolhas)
            OpcaoDaLista("Sem cor", estado.cor == null, null) { escolhas.escolherCor(null) }
            // One row per CorDoVeiculo value, in declaration order, and "Sem cor" above them
            // passes null to clear the color.
            CorDoVeiculo.entries.forEach { cor ->
                OpcaoDaLista(cor.rotulo, cor == estado.cor, null) { escolhas.escolherCor(cor) }
            }
        }

        PainelDaEntrada.CATEGORIA -> {
            Cabecalho("Categoria", escolhas)
            OpcaoDaLista("Sem categoria", estado.categoria == null, null) {
                escolhas.escolherCategoria(null)
            }
            // Categories are marked by id, not by object equality.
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

// --- Veículo: marca/modelo do catálogo + cadastro na busca. ----------

@ComposicaoForaDaCobertura
@Composable
private fun ListaDeVeiculos(estado: EstadoDasEscolhas, escolhas: EscolhasDaEntradaViewModel) {
    // A brand chosen without a model, or null otherwise. With marca X and modelo null it holds X,
    // which adds "Todas as marcas" to the header and narrows the search label to models of X.
    val marcaSoltaDoCatalogo = estado.marca?.takeIf { estado.modelo == null }

    Cabecalho(
        titulo = "Veículo",
        escolhas = escolhas,
        acao = {
            if (marcaSoltaDoCatalogo != null) {
                // Shown only while a loose brand is chosen.
                BotaoTerciario("Todas as marcas", escolhas::todasAsMarcas)
            }
        },
    )
    // Example: loose brand X gives "Buscar modelo de X", and any other state gives "Buscar marca
    // ou modelo".
    Campo(
        rotulo =
            marcaSoltaDoCatalogo?.let { "Buscar modelo de ${it.nome}" }
                ?: "Buscar marca ou modelo",
        valor = estado.buscaDoVeiculo,
        aoMudar = escolhas::buscarVeiculo,
    )
    // Marked when no brand is chosen, and semVeiculo clears the choice.
    OpcaoDaLista(
        texto = "Sem marca e modelo",
        marcada = estado.marca == null,
        extra = null,
        aoTocar = escolhas::semVeiculo,
    )

    // Cada linha do catálogo é escolhida direto na própria lista (até 40 resultados).
    estado.veiculosEncontrados.take(40).forEach { linha ->
        val modelo = linha.modelo
        // A row without a model is a brand-only row, marked when its brand id matches the loose
        // brand, so it stays unmarked once a model is chosen.
        if (modelo == null) {
            OpcaoDaLista(
                linha.marca.nome,
                marcada = linha.marca.id == marcaSoltaDoCatalogo?.id,
                extra = "só a marca",
                aoTocar = { escolhas.escolherVeiculo(linha) },
            )
        } else {
            // Model rows are marked by equality with the chosen model and show the brand as the
            // extra.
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
    // When the search offers a registration, it goes after the results, below the empty message if
    // there are none.
    estado.cadastroOferecido?.let { oferta -> CadastroNaBusca(oferta, estado, escolhas) }
}

/**
 * Pill used by MaisUsados and by the category choice of a new registration. habilitada false keeps
 * it drawn but ignores taps. clip comes before background so the fill follows the circle, and
 * clickable comes before padding so the padding is part of the tap area.
 */
@ComposicaoForaDaCobertura
@Composable
private fun OpcaoEmPilula(
    texto: String,
    marcada: Boolean,
    habilitada: Boolean,
    aoTocar: () -> Unit,
) {
    // Pílula arredondada, com borda mais forte quando marcada.
    Text(
        text = texto,
        color = if (marcada) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .heightIn(min = PmSpacing.touchMin)
            .clip(CircleShape)
            .background(if (marcada) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
            .border(
                if (marcada) Bordas.forte else Bordas.fina,
                if (marcada) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                CircleShape,
            )
            .clickable(enabled = habilitada, onClick = aoTocar)
            .padding(horizontal = PmSpacing.s4, vertical = PmSpacing.s3),
        style = PmType.corpo,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
    )
}

/**
 * Header of an open panel. acao defaults to nothing, and ListaDeVeiculos uses it for "Todas as
 * marcas".
 */
@ComposicaoForaDaCobertura
@Composable
private fun Cabecalho(
    titulo: String,
    escolhas: EscolhasDaEntradaViewModel,
    acao: @Composable () -> Unit = {},
) {
    // Título à esquerda, ação opcional e o botão "Fechar" no fim.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes all spare width, pushing the action and "Fechar" to the right end.
        Text(titulo, Modifier.weight(1f), style = PmType.titulo3)
        acao()
        // Every panel closes through fecharPainel, whatever panel is open.
        BotaoTerciario("Fechar", escolhas::fecharPainel)
    }
}

/**
 * Uma opção dentro da lista aberta: nome à esquerda, detalhe à direita, e um check
 * quando é a escolhida. Toque toda a linha.
 */
@ComposicaoForaDaCobertura
@Composable
fun OpcaoDaLista(
    texto: String,
    marcada: Boolean,
    extra: String?,
    aoTocar: () -> Unit,
) {
    // The main text takes the spare width and ends in an ellipsis, so a long name never pushes the
    // extra or the check out of the row.
    LinhaDeLista(aoTocar) {
        Text(
            text = texto,
            style = tabular(PmType.corpo),
            fontWeight = if (marcada) FontWeight.SemiBold else FontWeight.Normal,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (extra != null) {
            Text(
                text = extra,
                style = PmType.legenda,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only the marked row gets the check icon. Its contentDescription "Escolhida" is what
        // screen readers announce for it.
        if (marcada) {
            Icon(
                imageVector = Icones.Confirmado,
                contentDescription = "Escolhida",
                modifier = Modifier.size(MedidasDasEscolhas.icone),
                tint = LocalPmAcao.current.primariaComoTexto,
            )
        }
    }
}

/**
 * Message for a list with no options, in the muted variant color.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Vazio(texto: String) {
    Text(
        text = texto,
        style = PmType.corpoSm,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun CadastroNaBusca(oferta: CadastroOferecido, estado: EstadoDasEscolhas, escolhas: EscolhasDaEntradaViewModel) {
    // The offer row is never marked, and taps do nothing while estado.cadastrando is true, so a
    // registration in progress is not started again.
    OpcaoDaLista(
        texto = oferta.rotulo,
        marcada = false,
        extra = oferta.legenda,
        aoTocar = { if (!estado.cadastrando) escolhas.cadastrarDaBusca() },
    )

    // O cadastro pede a categoria do modelo novo.
    if (estado.cadastroPrecisaDeCategoria) {
        // The category pills appear only when cadastroPrecisaDeCategoria is true. Each calls
        // escolherCategoria with false as a second argument, unlike the panel's one-argument call.
        Rotulo("Categoria do modelo novo")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        ) {
            // Pills are never marked and are disabled while registering.
            estado.categorias.forEach { categoria ->
                OpcaoEmPilula(
                    texto = categoria.nome,
                    marcada = false,
                    habilitada = !estado.cadastrando,
                    aoTocar = { escolhas.escolherCategoria(categoria, false) },
                )
            }
        }
    }

    // Progress text stays for as long as estado.cadastrando is true.
    if (estado.cadastrando) {
        Text(
            text = "Cadastrando…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )
    }
    // A registration error, when present, is shown last.
    estado.erroDoCadastro?.let { MensagemDeErro(it) }
}

@ComposicaoForaDaCobertura
@Composable
private fun MaisUsados(estado: EstadoDasEscolhas, habilitado: Boolean, aoEscolher: (VeiculoDoCatalogo) -> Unit) {
    // Draws nothing, not even the row, when there are no most-used vehicles.
    if (estado.maisUsados.isEmpty()) return
    // Lista horizontal com rolagem.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.Top,
    ) {
        estado.maisUsados.forEach { veiculo ->
            val nome = veiculo.modelo?.nome ?: veiculo.marca.nome
            // Marking compares only models, not brands.
            val marcada = veiculo.modelo == estado.modelo
            OpcaoEmPilula(
                texto = nome,
                marcada = marcada,
                habilitada = habilitado,
                aoTocar = { aoEscolher(veiculo) },
            )
        }
    }
}

/**
 * Tappable field box under its label. vazio only changes the text color, and habilitado false
 * leaves the box visible but ignores taps.
 */
@ComposicaoForaDaCobertura
@Composable
private fun CampoDeEscolha(
  rotulo: String,
  valor: String,
  vazio: Boolean,
  extra: String?,
  habilitado: Boolean,
  aoTocar: () -> Unit,
) {
  Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s1)) {
    Rotulo(rotulo)
    // clip precedes background and border so both follow the small shape, and clickable precedes
    // padding so the whole box responds.
    Row(
      modifier =
        Modifier.fillMaxWidth()
          .heightIn(min = PmSpacing.touchMin)
          .clip(pmShapes.small)
          .background(MaterialTheme.colorScheme.surface)
          .border(Bordas.fina, MaterialTheme.colorScheme.outline, pmShapes.small)
          .clickable(enabled = habilitado, onClick = aoTocar)
          .padding(horizontal = PmSpacing.s3),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
      Text(
        text = valor,
        modifier = Modifier.weight(1f),
        style = PmType.corpo,
        color =
          if (vazio) MaterialTheme.colorScheme.onSurfaceVariant
          else MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // extra opcional, na cor de sucesso, à esquerda do ícone
      if (extra != null) {
        Text(
          text = extra,
          style = PmType.legenda,
          color = LocalPmStatus.current.statusSucessoText,
          fontWeight = FontWeight.Medium,
        )
      }
      // Decorative icon with a null contentDescription, so accessibility services skip it.
      Icon(
        imageVector = Icones.abrirLista,
        contentDescription = null,
        modifier = Modifier.size(MedidasDasEscolhas.icone),
      )
    }
  }
}
