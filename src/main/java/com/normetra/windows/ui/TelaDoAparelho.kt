/*
 * Shows a setup screen where the operator picks one unit for this computer and names it, then
 * registers it. TelaDoAparelho reads everything from the view model's estado, so each change to
 * the unit list, selection, name, error or registrando flag recomposes the screen. Taps and typing
 * go back through escolherUnidade, mudarNome and registrar. While registrando is true, the unit
 * rows and the name field are disabled and the button is marked busy. LinhaDaUnidade draws one
 * selectable row per unit.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.normetra.operador.aparelho.AparelhoViewModel
import com.normetra.operador.navegacao.NavegacaoDoOperador
import com.normetra.operador.sessao.SessaoAutenticada
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.sync.IndicadorDeConexao
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/** Configurar este computador: escolher a unidade e nomeá-lo. */
@ComposicaoForaDaCobertura
@Composable
fun TelaDoAparelho(
    sessao: SessaoAutenticada,
    aparelho: AparelhoViewModel,
    conexao: IndicadorDeConexao,
    navegacao: NavegacaoDoOperador,
) {
    // collectAsState subscribes to the state flow, so the screen mirrors estado instead of keeping
    // its own copy of the form.
    val estado by aparelho.estado.collectAsState()
    // Caps the form at 640 dp so it stays narrow on wide windows; the Box's TopCenter alignment
    // keeps it centered.
    val larguraDoConteudo = 640.dp
    Surface(modifier = Modifier.fillMaxSize()) {
        Column {
            BarraDoOperador(
                redeNome = sessao.rede.nome,
                entrada = "Configurar este computador",
                conexao = conexao,
                navegacao = navegacao,
            )
            // weight(1f) gives this Box the height left under the bar, which bounds verticalScroll
            // so only the form scrolls and the bar stays fixed.
            Box(
                modifier =
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier.widthIn(max = larguraDoConteudo).padding(PmSpacing.s6),
                    verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                ) {
                    Text(text = "Unidade deste computador", style = PmType.titulo3)
                    // With an empty list no rows are drawn, so this hint stands in for the list.
                    if (estado.unidades.isEmpty()) {
                        Text(
                            text =
                                "Aguardando as unidades vinculadas ao seu usuário. " +
                                    "Se não aparecerem, fale com o gestor da rede.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = PmType.corpo,
                        )
                    }
                    Column {
                        // A row is selected when its id equals estado.unidadeSelecionada, so with
                        // unique ids at most one row is checked. If that value matches no id, no
                        // row is checked.
                        estado.unidades.forEach { unidade ->
                            val selecionada = unidade.id == estado.unidadeSelecionada
                            val habilitada = !estado.registrando
                            // Keying remember on aparelho and unidade keeps the same lambda across
                            // recompositions, so the row gets a stable onClick. A different unit
                            // or view model builds a new one.
                            val aoEscolher = remember(aparelho, unidade) { { aparelho.escolherUnidade(unidade.id) } }
                            LinhaDaUnidade(
                                unidade = unidade,
                                selecionada = selecionada,
                                habilitada = habilitada,
                                aoEscolher = aoEscolher,
                            )
                            // A divider follows every row, the last one included.
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        }
                    }
                    // Confirming from the keyboard calls registrar, the same action as the button
                    // below.
                    Campo(
                        rotulo = "Nome do computador",
                        valor = estado.nome,
                        aoMudar = remember(aparelho) { aparelho::mudarNome },
                        habilitado = !estado.registrando,
                        aoConfirmar = remember(aparelho) { aparelho::registrar },
                    )
                    // The message appears only while estado.erro is non-null, between the field
                    // and the button.
                    estado.erro?.let { MensagemDeErro(it) }
                    // ocupado follows estado.registrando, the same flag that disables the rows and
                    // the field above.
                    BotaoPrimario(
                        texto = "Registrar computador",
                        aoTocar = remember(aparelho) { aparelho::registrar },
                        ocupado = estado.registrando,
                    )
                }
            }
        }
    }
}

/**
 * The whole row, not just the radio, is the tap target for choosing this unit.
 */
@ComposicaoForaDaCobertura
@Composable
private fun LinhaDaUnidade(
    unidade: Unidade,
    selecionada: Boolean,
    habilitada: Boolean,
    aoEscolher: () -> Unit,
) {
    // heightIn keeps the row at least PmSpacing.touchPrimary tall. selectable with
    // Role.RadioButton reports the selected state to accessibility services and sends taps to
    // aoEscolher, but only while habilitada is true.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = PmSpacing.touchPrimary)
                .selectable(
                    selected = selecionada,
                    enabled = habilitada,
                    role = Role.RadioButton,
                    onClick = aoEscolher,
                )
                .padding(horizontal = PmSpacing.s2),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick = null makes the radio display-only, so a tap is handled once by the row's
        // selectable modifier. enabled still dims it while disabled.
        RadioButton(selected = selecionada, onClick = null, enabled = habilitada)
        Column {
            // The unit name is shown in medium weight, with its code below it in the muted caption
            // style.
            Text(text = unidade.nome, fontWeight = FontWeight.Medium, style = PmType.corpo)
            Text(
                text = unidade.codigo,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.legenda,
            )
        }
    }
}
