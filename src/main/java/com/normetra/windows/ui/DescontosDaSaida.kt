/*
 * Renders the discount section of the charge panel, drawing on two sources. The checkout step
 * supplies the amounts, the applied discounts and the saving flag. DescontoDaSaidaViewModel
 * supplies a state flow with the agreement list and the form, and it receives every user action.
 * DescontosDaCobranca lays out a summary, the agreement rows and the voucher row, and, when no
 * manual discount exists, exactly one of three blocks: supervisor authorization, the manual form,
 * or a button to open that form. Whether the manual form is open is held by the caller through
 * manualAberto and aoAbrirManual; the helper composables keep no state of their own.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.desconto.DescontoDaSaidaViewModel
import com.normetra.operador.desconto.DescontoEscolhido
import com.normetra.operador.desconto.FormularioDoDesconto
import com.normetra.operador.desconto.TipoDoManual
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.tema.LocalPmStatus

// Seção de descontos do painel da cobrança: resumo dos valores, convênios, voucher,
// desconto manual ou cortesia e autorização do supervisor. Enquanto a etapa grava,
// tudo fica somente leitura.
@ComposicaoForaDaCobertura
@Composable
fun DescontosDaCobranca(
    etapa: EtapaDaSaida.Cobranca,
    desconto: DescontoDaSaidaViewModel,
    manualAberto: Boolean,
    aoAbrirManual: (Boolean) -> Unit,
) {
    // collectAsState subscribes to the ViewModel's state, so each new emission recomposes this
    // section with the latest form and agreement list.
    val estado by desconto.estado.collectAsState()
    // form carries the typed input and the in-progress flags (buscandoVoucher, pedindoAutorizacao,
    // autorizando) that the voucher row, the manual form and the authorization block all read.
    val form = estado.formulario
    // Enquanto a etapa grava, tudo fica somente leitura.
    val habilitado = !etapa.gravando

    // The order of children here is the on-screen order: gross value, applied discounts, amount
    // due, then the inputs.
    Painel {
        Rotulo("Descontos")
        // Amounts arrive in cents, and formatting into reais is left to LinhaDeValor.
        LinhaDeValor(rotulo = "Valor sem desconto", centavos = etapa.valorBruto)
        // O desconto escolhido fica visível e pode ser tirado.
        etapa.descontos.escolhido?.let { e ->
            DescontoAplicado(
                rotulo = e.nome + ": " + e.descricao,
                rotuloDeTirar = "Tirar desconto",
                aoTirar = { desconto.tirarDescontoEscolhido() },
                habilitado = habilitado,
            )
        }
        // O manual ou a cortesia lançados também podem ser tirados.
        etapa.descontos.manual?.let { m ->
            DescontoAplicado(
                rotulo = m.tipo.rotulo + ": " + m.motivo,
                rotuloDeTirar = "Tirar " + m.tipo.rotulo.lowercase(),
                aoTirar = { desconto.tirarManual() },
                habilitado = habilitado,
            )
        }
        // The total comes straight from the step; this section does no arithmetic between
        // valorBruto and total, so the total changes only when the step itself is updated.
        LinhaDeValor(rotulo = "A cobrar", centavos = etapa.total, destaque = true)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // Convênios: tocar aplica; o já aplicado mostra a pílula e não reage.
        estado.convenios.forEach { convenio ->
            val aplicado = convenio.referenciaId == etapa.descontos.escolhido?.referenciaId
            // aplicado compares referenciaId with that of the chosen discount, so at most the row
            // matching the current choice shows the pill.
            Convenio(
                convenio = convenio,
                aplicado = aplicado,
                aoAplicar = if (habilitado && !aplicado) {
                    { desconto.escolherConvenio(convenio) }
                } else {
                    // Null is passed both while the step saves and for the row already applied, so
                    // either condition alone withholds the tap handler.
                    null
                },
            )
        }

        // Voucher: código digitado e aplicado pelo ViewModel; bloqueado durante a busca.
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Enter in the field and the button beside it both call aplicarVoucher, and both lock
            // while buscandoVoucher is true, so the screen offers no way to start a second lookup
            // during the first.
            Campo(
                rotulo = "Código do voucher",
                valor = form.codigoDoVoucher,
                aoMudar = { desconto.digitarVoucher(it) },
                modifier = Modifier.weight(1f),
                aoConfirmar = { desconto.aplicarVoucher() },
                habilitado = habilitado && !form.buscandoVoucher,
            )
            BotaoSecundario(
                texto = "Aplicar voucher",
                aoTocar = { desconto.aplicarVoucher() },
                habilitado = habilitado && !form.buscandoVoucher,
            )
        }

        // Sem manual lançado: autorização pendente, formulário aberto ou o convite para abri-lo.
        if (etapa.descontos.manual == null) {
            // This block shows only while no manual discount or courtesy exists, so a second one
            // cannot be launched from here until the first is removed.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // pedindoAutorizacao takes priority over manualAberto, so when the ViewModel asks for
            // authorization the supervisor block replaces the form even if the caller still holds
            // manualAberto as true.
            if (form.pedindoAutorizacao) {
                AutorizacaoDoSupervisor(form, desconto)
            } else if (manualAberto) {
                // Closing only sets the caller's flag to false; whatever was typed stays in the
                // ViewModel's form.
                FormularioDoManual(form, desconto, habilitado, { aoAbrirManual(false) })
            } else {
                // Opening the form is purely a caller-state change through aoAbrirManual(true);
                // nothing is sent to the ViewModel.
                BotaoTerciario(
                    texto = "Lançar desconto manual ou cortesia",
                    aoTocar = { aoAbrirManual(true) },
                    habilitado = habilitado,
                )
            }
        }

        // The error sits at the end of the panel whichever block is visible above it, and it
        // disappears only when form.erro becomes null.
        form.erro?.let { MensagemDeErro(texto = it) }
    }
}

/**
 * Draws one agreement row: the name takes the remaining width, the description follows it, and
 * only the applied row adds the status pill.
 */
@ComposicaoForaDaCobertura
@Composable
private fun Convenio(
    convenio: DescontoEscolhido,
    aplicado: Boolean,
    aoAplicar: (() -> Unit)?,
) {
    // The tap handler is passed through as received, including null for rows that must not react.
    LinhaDeLista(aoTocar = aoAplicar) {
        Text(
            text = convenio.nome,
            fontWeight = FontWeight.Medium,
            style = PmType.corpo,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = convenio.descricao,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = PmType.corpoSm,
        )
        if (aplicado) {
            // LocalPmStatus is read only for the applied row, which is the only one showing the
            // pill.
            val status = LocalPmStatus.current
            PilulaDeStatus(
                texto = "Aplicado",
                fundo = status.statusSucessoContainer,
                cor = status.statusSucessoOnContainer,
            )
        }
    }
}

/**
 * Draws one applied discount with its remove button; the button follows habilitado, so nothing can
 * be removed from here while the step saves.
 */
@ComposicaoForaDaCobertura
@Composable
private fun DescontoAplicado(
    rotulo: String,
    rotuloDeTirar: String,
    aoTirar: () -> Unit,
    habilitado: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label fill the free width and pushes the button to the end of the
        // row.
        Text(
            text = rotulo,
            fontWeight = FontWeight.Medium,
            style = PmType.corpo,
            modifier = Modifier.weight(1f),
        )
        BotaoTerciario(texto = rotuloDeTirar, aoTocar = aoTirar, habilitado = habilitado)
    }
}

/**
 * Form for launching a manual discount or a courtesy. Every edit and tap is forwarded to the
 * ViewModel, and what is displayed is read back from form, so the display changes only through the
 * state flow.
 */
@ComposicaoForaDaCobertura
@Composable
private fun FormularioDoManual(
    form: FormularioDoDesconto,
    desconto: DescontoDaSaidaViewModel,
    habilitado: Boolean,
    aoFechar: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
        // Escolha entre desconto manual e cortesia, como grupo de radios.
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.selectableGroup(),
        ) {
            // Each TipoDoManual entry gets one radio, but the keypad and hint text below branch
            // only on MANUAL, so any other entry shows the courtesy text.
            TipoDoManual.entries.forEach { tipo ->
                val selecionado = tipo == form.tipoDoManual
                // The whole row is the selectable target with Role.RadioButton inside the
                // selectableGroup, so tapping the label also selects, and heightIn keeps it at
                // least the touch minimum.
                Row(
                    modifier = Modifier
                        .heightIn(min = PmSpacing.touchMin)
                        .selectable(
                            selected = selecionado,
                            onClick = { desconto.escolherTipoDoManual(tipo) },
                            enabled = habilitado,
                            role = Role.RadioButton,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // onClick = null leaves the click to the enclosing selectable row, so each tap
                    // is handled once.
                    RadioButton(
                        selected = selecionado,
                        onClick = null,
                        enabled = habilitado,
                    )
                    Text(
                        text = tipo.rotulo,
                        fontWeight = FontWeight.Medium,
                        style = PmType.corpo,
                    )
                }
            }
        }

        if (form.tipoDoManual == TipoDoManual.MANUAL) {
            // Só o desconto manual pede valor, digitado no teclado de valor.
            ValorEmReais(centavos = form.valorDoManual.centavos, estilo = PmType.valor)
            Text(
                text = "Digite o valor no teclado; Backspace apaga.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpoSm,
            )
            // Keys and backspace go to teclarValor and apagarValor; the amount shown above comes
            // back through form.valorDoManual.centavos.
            TecladoDeValor(
                aoTeclar = desconto::teclarValor,
                aoApagar = desconto::apagarValor,
                modifier = Modifier.fillMaxWidth(),
                habilitado = habilitado,
            )
        } else {
            Text(
                text = "A cortesia desconta tudo o que falta cobrar.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = PmType.corpoSm,
            )
        }

        // Enter in the reason field calls lancarManual, the same as the primary button.
        Campo(
            rotulo = "Motivo",
            valor = form.motivo,
            aoMudar = { desconto.digitarMotivo(it) },
            aoConfirmar = { desconto.lancarManual() },
            habilitado = habilitado,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label follows the chosen type, lowercased after "Lançar", and mentions Enter
            // because the reason field also launches.
            BotaoPrimario(
                texto = "Lançar " + form.tipoDoManual.rotulo.lowercase() + " (Enter)",
                aoTocar = { desconto.lancarManual() },
                modifier = Modifier.weight(1f),
                habilitado = habilitado,
            )
            // Fechar passes no habilitado argument, so it uses BotaoTerciario's default rather
            // than the saving flag.
            BotaoTerciario(texto = "Fechar", aoTocar = aoFechar)
        }
    }
}

/**
 * Supervisor authorization block; it reads only form.autorizando for locking, not the step's
 * saving flag.
 */
@ComposicaoForaDaCobertura
@Composable
private fun AutorizacaoDoSupervisor(
    form: FormularioDoDesconto,
    desconto: DescontoDaSaidaViewModel,
) {
    // Enquanto a autorização está em andamento, os campos e o cancelar ficam travados.
    val habilitado = !form.autorizando
    Column(verticalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
        TituloDeSecao(texto = "Autorização do supervisor")
        Campo(
            rotulo = "E-mail do supervisor",
            valor = form.emailDoAutorizador,
            aoMudar = { desconto.digitarEmailDoAutorizador(it) },
            habilitado = habilitado,
        )
        // oculto hides the typed password, and Enter here calls autorizarOnline, the same as the
        // primary button.
        Campo(
            rotulo = "Senha do supervisor",
            valor = form.senhaDoAutorizador,
            aoMudar = { desconto.digitarSenhaDoAutorizador(it) },
            oculto = true,
            aoConfirmar = { desconto.autorizarOnline() },
            habilitado = habilitado,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The primary button gets no habilitado; instead ocupado follows autorizando, leaving
            // the busy behavior to BotaoPrimario.
            BotaoPrimario(
                texto = "Autorizar desconto",
                aoTocar = { desconto.autorizarOnline() },
                modifier = Modifier.weight(1f),
                ocupado = form.autorizando,
            )
            // Cancelar is locked during authorization, so a running request cannot be cancelled
            // from this block.
            BotaoTerciario(
                texto = "Cancelar",
                aoTocar = { desconto.cancelarAutorizacao() },
                habilitado = habilitado,
            )
        }
    }
}
