/*
 * Renders a vehicle entry inspection from one VistoriaViewModel: the screen collects its state
 * flow, draws each section from that snapshot and forwards every tap or edit (choosing a position,
 * the photo, damages, fuel, text fields, sending, completing) back to the view model, which then
 * emits the next state. VistoriaOferecida switches between a single opening button and the open
 * screen, creating the view model only while open and once per estadia. Closing or swapping the
 * view model disposes the screen's effect, so sairDaTela is called on the instance that is
 * leaving.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.normetra.operador.vistoria.CamposDaVistoria
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.operador.vistoria.NivelDeCombustivel
import com.normetra.operador.vistoria.TipoDeAvaria
import com.normetra.operador.vistoria.VistoriaViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

import kotlinx.coroutines.CoroutineScope

/**
 * Visible line count shared by the two free-text fields, objetos declarados and observação.
 */
private const val LINHAS_DO_TEXTO = 3

/**
 * A vistoria da entrada: a grade de fotos, a câmera, as avarias da
 * posição escolhida, os dados do veículo e o envio.
 *
 * Ao sair da tela chama [VistoriaViewModel.sairDaTela].
 */
@ComposicaoForaDaCobertura
@Composable
fun VistoriaDaEntrada(vistoria: VistoriaViewModel) {
    // Every read below comes from this snapshot, and each new value emitted by the view model
    // recomposes the whole screen.
    val estado by vistoria.estado.collectAsState()
    // Keyed on the view model instance, so sairDaTela runs when the screen leaves composition and
    // also on the old instance when a different one is passed in.
    DisposableEffect(vistoria) { onDispose { vistoria.sairDaTela() } }

    // Vistoria não permitida: nada a mostrar.
    if (!estado.permitida) return

    Painel {
        TituloDeSecao(texto = estado.resumo)
        estado.avisoOffline?.let { AvisoNeutro(texto = it) }

        // --- A grade de fotos: tocar escolhe a posição. ---
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        ) {
            for (foto in estado.grade) {
                // Tags are dropped when null and joined with " · ". For example a required photo
                // already taken, labelled "Frente", reads "Frente · obrigatória · com foto". Once
                // it is missing, "obrigatória" is replaced by "falta".
                val rotulo = listOfNotNull(
                    foto.rotulo,
                    "obrigatória".takeIf { foto.obrigatoria && !foto.faltante },
                    "com foto".takeIf { foto.feita },
                    "avaria".takeIf { foto.comAvaria },
                    "falta".takeIf { foto.faltante },
                ).joinToString(" · ")
                // The chosen position is drawn as primary with a no-op tap, because choosing it
                // again would change nothing.
                if (foto.escolhida) {
                    BotaoPrimario(texto = rotulo, aoTocar = {}, Modifier.width(IntrinsicSize.Max), habilitado = estado.editavel)
                } else {
                    BotaoSecundario(
                        texto = rotulo,
                        aoTocar = { vistoria.escolher(foto.posicao) },
                        habilitado = estado.editavel,
                    )
                }
            }
        }

        if (estado.editavel) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                verticalAlignment = Alignment.Top,
            ) {
                // The wording depends only on whether the fotos map already holds an entry for the
                // current position.
                val acao =
                    if (estado.fotos.containsKey(estado.posicao)) "Trocar a foto" else "Escolher a foto"
                // The picker reports through the view model, and a failure sets the camera error
                // shown just below.
                BotaoDeFoto(
                    rotulo = "$acao · ${estado.roteiro.rotuloDe(estado.posicao)}",
                    aoEscolher = vistoria::fotografada,
                    aoFalhar = vistoria::falhaNaCamera,
                )
            }
            // Camera errors appear only while the inspection is editable, since the photo button
            // is hidden otherwise.
            estado.erroDaCamera?.let { MensagemDeErro(texto = it) }
        }

        // --- As avarias da posição escolhida e os dados do veículo. ---
        if (estado.dadosEditaveis) {
            // The label follows the current position, so switching photos in the grid also
            // switches which damages are edited.
            Rotulo("Avarias · ${estado.roteiro.rotuloDe(estado.posicao)}")
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
            ) {
                // Every damage type is listed in enum order. Being in avariasDaPosicao only picks
                // the button style, and both styles call alternarAvaria, so one tap toggles the
                // damage on or off.
                for (avaria in TipoDeAvaria.entries) {
                    if (avaria in estado.avariasDaPosicao) {
                        BotaoPrimario(
                            texto = avaria.rotulo,
                            aoTocar = { vistoria.alternarAvaria(avaria) },
                            modifier = Modifier.width(IntrinsicSize.Max),
                        )
                    } else {
                        BotaoSecundario(
                            texto = avaria.rotulo,
                            aoTocar = { vistoria.alternarAvaria(avaria) },
                        )
                    }
                }
            }
            // Summary of the recorded damages as prepared by the state, in tabular figures.
            Text(
                text = estado.rotuloDasAvarias,
                style = tabular(PmType.corpoSm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Shown under the same dadosEditaveis gate as the damages.
            DadosDoVeiculo(campos = estado.campos, vistoria = vistoria)
        }

        // --- Aviso das fotos obrigatórias. ---
        estado.avisoDasObrigatorias?.let { AvisoNeutro(texto = it) }

        // --- O envio e o texto do seu estado. ---
        if (estado.editavel) {
            // Visible whenever editable, but it can only be tapped when the state says podeEnviar.
            BotaoPrimario(
                texto = "Enviar vistoria",
                aoTocar = vistoria::enviar,
                modifier = Modifier,
                habilitado = estado.podeEnviar,
            )
        }
        // The branch order sets the colour: naoEnviada wins over incompleta, so a state with both
        // flags gets the error colour. With neither, the neutral variant colour is used.
        estado.textoDoEnvio?.let { texto ->
            val semaforo = LocalPmStatus.current
            Text(
                text = texto,
                style = PmType.corpo,
                color = when {
                    estado.naoEnviada -> semaforo.statusErroText
                    estado.incompleta != null -> semaforo.statusAlertaText
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
        // Só quando a vistoria pode ser completada.
        if (estado.podeCompletar) {
            BotaoSecundario(
                texto = "Completar vistoria",
                aoTocar = vistoria::completar,
            )
        }
    }
}

// Os dados do veículo: quilometragem, combustível, objetos e observação.
@ComposicaoForaDaCobertura
@Composable
private fun DadosDoVeiculo(campos: CamposDaVistoria, vistoria: VistoriaViewModel) {
    // The mileage error comes with the fields, so validation happens in the view model and not
    // here.
    Campo(
        rotulo = "Quilometragem",
        valor = campos.quilometragem,
        aoMudar = vistoria::informarQuilometragem,
        erro = campos.erroDaQuilometragem,
    )
    Rotulo("Combustível")
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2),
        verticalArrangement = Arrangement.spacedBy(PmSpacing.s2),
    ) {
        // Same toggle pattern as the damages. If the selected level equals no entry, every level
        // is drawn as secondary.
        for (nivel in NivelDeCombustivel.entries) {
            if (nivel == campos.combustivel) {
                BotaoPrimario(
                    texto = nivel.rotulo,
                    aoTocar = { vistoria.alternarCombustivel(nivel) },
                    modifier = Modifier.width(IntrinsicSize.Max),
                )
            } else {
                BotaoSecundario(
                    texto = nivel.rotulo,
                    aoTocar = { vistoria.alternarCombustivel(nivel) },
                )
            }
        }
    }
    // Multi-line field, using the shared line count.
    Campo(
        rotulo = "Objetos declarados",
        valor = campos.objetosDeclarados,
        aoMudar = vistoria::informarObjetosDeclarados,
        linhas = LINHAS_DO_TEXTO,
    )
    // Multi-line field, same behaviour as the declared objects above.
    Campo(
        rotulo = "Observação",
        valor = campos.observacao,
        aoMudar = vistoria::informarObservacao,
        linhas = LINHAS_DO_TEXTO,
    )
}

/**
 * O botão que abre a vistoria e, aberta, a [VistoriaDaEntrada] com o
 * botão de fechá-la.
 *
 * @param criarVistoria monta o ViewModel da estadia no escopo da
 *   composição.
 */
@ComposicaoForaDaCobertura
@Composable
fun VistoriaOferecida(
    rotulo: String,
    estadia: EstadiaDaVistoria,
    aberta: Boolean,
    aoAbrir: (Boolean) -> Unit,
    criarVistoria: (CoroutineScope, EstadiaDaVistoria) -> VistoriaViewModel,
) {
    // Cada abertura cria uma vistoria nova; trocar a estadia também.
    if (!aberta) {
        // While closed only this button is composed, so nothing below is remembered.
        BotaoSecundario(
            texto = rotulo,
            aoTocar = { aoAbrir(true) },
        )
        // Returning early drops the remembered scope and view model, so the next opening builds a
        // new one.
        return
    }
    // The scope is cancelled when this branch leaves composition, so work launched in it ends when
    // the inspection is closed.
    val escopo = rememberCoroutineScope()
    // A new estadia creates a new view model, and the screen's disposable effect then calls
    // sairDaTela on the previous one.
    val vistoria = remember(estadia) { criarVistoria(escopo, estadia) }
    VistoriaDaEntrada(vistoria = vistoria)
    // Closing only reports false to the caller, and the screen disappears once the caller passes
    // aberta back as false.
    BotaoTerciario(
        texto = "Fechar a vistoria",
        aoTocar = { aoAbrir(false) },
    )
}
