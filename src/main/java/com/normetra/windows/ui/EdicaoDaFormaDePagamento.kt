/*
 * Renders the "edit payment method" panel from the state that a view model publishes, and keeps no
 * state of its own. PainelDaFormaDePagamento picks one screen per state in a fixed order of
 * priority: a finished edit, loading, a blocked notice, the list of payments, a confirmation
 * question, or the form for swapping the method. Each tap or keystroke calls a method on the view
 * model (escolher, escolherMeio, escrever*, revisar, confirmar, voltar). The view model then emits
 * new state, which recomposes the panel. While estado.gravando is set, the options, fields and
 * secondary buttons are disabled, and the primary button is marked busy.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import com.normetra.operador.pagamento.EdicaoDaFormaDePagamentoViewModel
import com.normetra.operador.pagamento.EstadoDaEdicaoDoMeio
import com.normetra.operador.pagamento.OpcaoDoMeio
import com.normetra.operador.pagamento.PagamentoNaEdicao
import com.normetra.operador.pagamento.SituacaoDaEdicaoDoMeio
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmAcao
import com.normetra.tema.pmShapes
import com.normetra.ui.Bordas

/** O conteúdo do painel "Editar forma de pagamento". */
@ComposicaoForaDaCobertura
@Composable
fun PainelDaFormaDePagamento(
    edicao: EdicaoDaFormaDePagamentoViewModel,
    aoFechar: () -> Unit,
) {
    // collectAsState subscribes to the view model's state, and every emission recomposes the whole
    // panel; the view model is the only place where the edit's progress lives.
    val estado by edicao.estado.collectAsState()

    Painel {
        Cabecalho("Editar forma de pagamento", aoFechar)

        // These properties are copied into local vals so the null checks below can smart-cast them
        // for Confirmacao, TrocaDoMeio and Text.
        val concluida = estado.concluida
        val escolhido = estado.escolhido
        val pergunta = estado.confirmacao
        // The first matching branch wins. For example, a state with both concluida and escolhido
        // set shows only Confirmacao, and a loading state hides the list even when pagamentos is
        // filled.
        if (concluida != null) {
            Confirmacao(concluida)
        } else if (estado.carregando) {
            CircularProgressIndicator()
        } else if (estado.situacao != SituacaoDaEdicaoDoMeio.LIBERADA) {
            estado.situacao.aviso?.let { aviso -> AvisoNeutro(aviso) }
        } else if (escolhido == null) {
            Pagamentos(estado, edicao)
        } else if (pergunta != null) {
            Text(pergunta, style = PmType.titulo3)
            Text(
                text = "Cada pagamento pode ter a forma trocada no máximo duas vezes.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpo,
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                verticalAlignment = Alignment.Top,
            ) {
                // Only this button is wired to confirmar; the form's own buttons call revisar.
                // During the write, Voltar is disabled so the step can't be left midway.
                BotaoPrimario(
                    texto = "Trocar",
                    aoTocar = edicao::confirmar,
                    modifier = Modifier.weight(1f),
                    ocupado = estado.gravando,
                )
                BotaoTerciario(
                    texto = "Voltar",
                    aoTocar = edicao::voltar,
                    habilitado = !estado.gravando,
                )
            }
            // The error is shown below the buttons so a failed write stays on the confirmation
            // step.
            estado.erro?.let { erro -> MensagemDeErro(erro) }
        } else {
            TrocaDoMeio(escolhido, estado, edicao)
        }
    }
}

/** Os pagamentos aprovados da estadia. */
@ComposicaoForaDaCobertura
@Composable
private fun Pagamentos(estado: EstadoDaEdicaoDoMeio, edicao: EdicaoDaFormaDePagamentoViewModel) {
    // When there are no payments, the early return also skips estado.erro, so no error is shown
    // beside the empty message.
    if (estado.semPagamentos) {
        Text(
            text = "Nenhum pagamento aprovado desta estadia no computador.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpo,
        )
        return
    }
    // Each line sends its own payment id to escolher; it is the view model that then fills
    // estado.escolhido and switches the panel to the form.
    estado.pagamentos.forEach { linha ->
        PagamentoNaLista(linha, aoEditar = { edicao.escolher(linha.pagamento.id) })
    }
    estado.erro?.let { erro -> MensagemDeErro(erro) }
}

@ComposicaoForaDaCobertura
@Composable
private fun PagamentoNaLista(linha: PagamentoNaEdicao, aoEditar: () -> Unit) {
    // A line that can't be edited gets null instead of a callback, so it is still listed but
    // carries no action.
    LinhaDeLista(aoTocar = if (linha.podeEditar) aoEditar else null) {
        // The second line prefers bloqueio over restantes; for example, a blocked line that still
        // has changes left shows only its block reason, and a line with neither shows only its
        // description.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = linha.descricao,
                style = tabular(PmType.corpo),
                fontWeight = FontWeight.Medium,
            )
            (linha.bloqueio ?: linha.restantes)?.let { texto ->
                Text(
                    text = texto,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = PmType.corpoSm,
                )
            }
        }
        ValorEmReais(linha.pagamento.valor, PmType.corpo)
    }
}

@ComposicaoForaDaCobertura
@Composable
private fun TrocaDoMeio(
    escolhido: PagamentoNaEdicao,
    estado: EstadoDaEdicaoDoMeio,
    edicao: EdicaoDaFormaDePagamentoViewModel,
) {
    // The busy flag is computed once and reused by every option, field and the back button, so
    // they all lock together while saving.
    val habilitado = !estado.gravando

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = escolhido.descricao,
            modifier = Modifier.weight(1f),
            style = tabular(PmType.titulo3),
        )
        ValorEmReais(escolhido.pagamento.valor, PmType.corpo)
    }
    escolhido.restantes?.let { restantes ->
        Text(
            text = restantes,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpo,
        )
    }

    // selectableGroup marks the options as one radio group for accessibility services.
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        TituloDeSecao("Nova forma de pagamento")
        // An option counts as selected when its meio equals estado.novo; tapping it only reports
        // the choice through escolherMeio.
        estado.opcoes.forEach { opcao ->
            OpcaoDeMeio(
                opcao = opcao,
                escolhida = opcao.meio == estado.novo,
                habilitado = habilitado,
                aoEscolher = { edicao.escolherMeio(opcao.meio) },
            )
        }
    }

    // The card fields (NSU, brand, authorization code) appear only when the state asks for card
    // data.
    if (estado.pedeCartao) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // Each field's keyboard confirm calls revisar, the same action as the primary button,
            // so the form can be submitted from any field.
            Campo(
                rotulo = "NSU",
                valor = estado.nsu,
                aoMudar = edicao::escreverNsu,
                modifier = Modifier.weight(1f),
                habilitado = habilitado,
                aoConfirmar = edicao::revisar,
            )
            Campo(
                rotulo = "Bandeira (opcional)",
                valor = estado.bandeira,
                aoMudar = edicao::escreverBandeira,
                modifier = Modifier.weight(1f),
                habilitado = habilitado,
                aoConfirmar = edicao::revisar,
            )
            Campo(
                rotulo = "Código de autorização (opcional)",
                valor = estado.codigoAutorizacao,
                aoMudar = edicao::escreverCodigoAutorizacao,
                modifier = Modifier.weight(1f),
                habilitado = habilitado,
                aoConfirmar = edicao::revisar,
            )
        }
    }

    estado.erro?.let { erro -> MensagemDeErro(erro) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.Top,
    ) {
        // This button calls revisar, not confirmar; the write itself is triggered only from the
        // confirmation step's Trocar button.
        BotaoPrimario(
            texto = "Trocar forma de pagamento",
            aoTocar = edicao::revisar,
            modifier = Modifier.weight(1f),
            ocupado = estado.gravando,
        )
        // The way back to the list is shown only when estado.escolheOutro allows it; it calls
        // voltar, as the confirmation step's Voltar does.
        if (estado.escolheOutro) {
            BotaoTerciario(
                texto = "Escolher outro pagamento",
                aoTocar = edicao::voltar,
                habilitado = habilitado,
            )
        }
    }
}

/**
 * Uma opção de forma de pagamento: marcador e rótulo numa linha; o motivo do bloqueio aparece
 * abaixo quando houver.
 */
@ComposicaoForaDaCobertura
@Composable
private fun OpcaoDeMeio(
    opcao: OpcaoDoMeio,
    escolhida: Boolean,
    habilitado: Boolean,
    aoEscolher: () -> Unit,
) {
    // Options are disabled while saving or when not available. An unavailable option is still
    // drawn, disabled, with its bloqueio text below.
    val habilita = habilitado && opcao.disponivel
    Column {
        // Modifier order matters here: clip comes before background so the fill follows the
        // rounded shape, and padding comes last so the whole bordered row is the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = PmSpacing.touchMin)
                .clip(pmShapes.medium)
                .background(
                    if (escolhida) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface,
                )
                .border(
                    width = if (escolhida) Bordas.forte else Bordas.fina,
                    color = if (escolhida) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline,
                    shape = pmShapes.medium,
                )
                .selectable(
                    selected = escolhida,
                    enabled = habilita,
                    role = Role.RadioButton,
                    onClick = aoEscolher,
                )
                .padding(horizontal = PmSpacing.s4),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null so the radio button takes no clicks of its own; the row's selectable
            // handles the tap and announces it with Role.RadioButton.
            RadioButton(
                selected = escolhida,
                onClick = null,
                enabled = habilita,
                colors = RadioButtonDefaults.colors(LocalPmAcao.current.sobreItemAtivo),
            )
            Text(
                text = opcao.rotulo,
                color = if (escolhida) MaterialTheme.colorScheme.onPrimaryContainer
                else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Medium,
                style = PmType.corpo,
            )
        }
        // The block reason sits below the row, outside the clickable area.
        opcao.bloqueio?.let { texto ->
            Text(
                text = texto,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpoSm,
            )
        }
    }
}
