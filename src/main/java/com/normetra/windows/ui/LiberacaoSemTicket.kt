/*
 * Renders the panel for releasing a stay without a ticket, driven entirely by the view model's
 * estado flow. Each user action calls a view model method, and the next published state redraws
 * the panel. The panel shows the stay's plate and any notice, then either a confirmation once the
 * release has concluded or a two-column form for the driver's document and the vehicle's CRLV. The
 * form's inputs are locked while saving and after a release is recorded. FotoDoDocumento wraps the
 * photo picker for one document and keeps its own flag for images that could not be read.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.material3.Text

import com.normetra.operador.fila.DocumentoDoCondutor
import com.normetra.operador.fila.FotoTirada
import com.normetra.operador.fila.LiberacaoSemTicketViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.LocalPmStatus
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.TecladoDePlacaNaTela

/**
 * Liberação sem ticket: o operador informa o documento do condutor e o CRLV do
 * veículo, com número, foto e placa, e então libera e entrega a estadia.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDaLiberacao(liberacao: LiberacaoSemTicketViewModel, aoFechar: () -> Unit) {
    // Collecting the flow as Compose state makes the panel recompose whenever the view model
    // publishes a new estado.
    val estado by liberacao.estado.collectAsState()
    val status = LocalPmStatus.current

    Painel {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Liberar sem ticket", style = PmType.titulo2, modifier = Modifier.weight(1f))
            // Closing is disabled while a save is in progress, so this button cannot dismiss the
            // panel mid-write.
            BotaoTerciario("Fechar", aoFechar, habilitado = !estado.gravando)
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Estadia", style = PmType.corpo)
            PlacaOuSemPlaca(estado.placaDaEstadia)
        }

        // The notice appears only when the current situacao supplies one.
        estado.situacao.aviso?.let { AvisoNeutro(it) }

        estado.concluida?.let { Confirmacao(it) }
        // Once concluida is set, returning from the Painel lambda leaves only the header, the
        // notice and the confirmation on screen, and skips the form, the error message and the
        // release button.
        if (estado.concluida != null) return@Painel

        // This is the enable flag shared by every input. It is false while gravando is true or
        // once liberacaoGravada is true. For example, gravando=false with liberacaoGravada=true
        // gives false, so the recorded data cannot be edited.
        val dados = !estado.gravando && !estado.liberacaoGravada
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                modifier = Modifier.weight(1f),
            ) {
                TituloDeSecao("Documento do condutor")
                Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s2)) {
                    // There is one button per DocumentoDoCondutor entry, in declaration order, and
                    // each gets equal weight. Only the buttons for entries that are not selected
                    // call escolherDocumento.
                    DocumentoDoCondutor.entries.forEach { aberto ->
                        if (aberto == estado.documento) {
                            // O documento escolhido aparece em destaque e não faz nada ao ser apertado.
                            BotaoPrimario(
                                aberto.rotulo, {},
                                modifier = Modifier.weight(1f),
                                habilitado = dados,
                            )
                        } else {
                            BotaoSecundario(
                                aberto.rotulo,
                                { liberacao.escolherDocumento(aberto) },
                                modifier = Modifier.weight(1f),
                                habilitado = dados,
                            )
                        }
                    }
                }
                Campo(
                    rotulo = "Número do documento",
                    valor = estado.numeroDoDocumento,
                    aoMudar = liberacao::escreverNumeroDoDocumento,
                    habilitado = dados,
                )
                // The picked bytes are wrapped in FotoTirada before they reach the view model. The
                // CRLV column does the same through fotografarCrlv.
                FotoDoDocumento(
                    nome = "documento",
                    feita = estado.fotoDoDocumento,
                    habilitado = dados,
                    aoEscolher = { bytes -> liberacao.fotografarDocumento(FotoTirada(bytes)) },
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                modifier = Modifier.weight(1f),
            ) {
                TituloDeSecao("CRLV do veículo")
                Campo(
                    rotulo = "Número do CRLV",
                    valor = estado.numeroDoCrlv,
                    aoMudar = liberacao::escreverNumeroDoCrlv,
                    habilitado = dados,
                )
                FotoDoDocumento(
                    nome = "CRLV",
                    feita = estado.fotoDoCrlv,
                    habilitado = dados,
                    aoEscolher = { bytes -> liberacao.fotografarCrlv(FotoTirada(bytes)) },
                )

                Rotulo("Placa no CRLV")
                // The fourth argument clears the plate by calling apagarPlaca once per current
                // character. The count is taken once when it runs, so a 7-character plate gets 7
                // calls.
                TecladoDePlacaNaTela(
                    estado.placaDoCrlv,
                    liberacao::teclarPlaca,
                    liberacao::apagarPlaca,
                    { repeat(estado.placaDoCrlv.caracteres.size) { liberacao.apagarPlaca() } },
                    {},
                    dados,
                )

                // Mostra se a placa do CRLV confere com a da estadia.
                when (estado.placaConfere) {
                    true -> PilulaDeStatus("Placa confere", status.statusSucessoContainer, status.statusSucessoOnContainer)
                    false -> PilulaDeStatus("Placa diferente da estadia", status.statusErroContainer, status.statusErroOnContainer)
                    null -> {}
                }
            }
        }

        // The error is drawn below both columns, just above the release button.
        estado.erro?.let { MensagemDeErro(it) }

        // This button is not gated by the locked inputs. It only shows loading while saving, and
        // after a recorded release it still calls liberar.
        BotaoPrimario(
            texto = if (estado.liberacaoGravada) "Entregar de novo" else "Liberar e entregar",
            aoTocar = liberacao::liberar,
            ocupado = estado.gravando,
        )
    }
}

/**
 * Shows the photo picker row for one document. The nome value only changes the labels. The "Foto
 * escolhida" text follows the caller's feita flag, while the read-failure flag is local to each
 * call site and survives recompositions.
 */
@ComposicaoForaDaCobertura
@Composable
private fun FotoDoDocumento(
    nome: String,
    feita: Boolean,
    habilitado: Boolean,
    aoEscolher: (ByteArray) -> Unit,
) {
    // Lembra se a última imagem escolhida não pôde ser lida.
    var falhou by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
    ) {
        // A successful pick clears any earlier failure before passing the bytes up. A failed read
        // only sets the local flag and sends nothing to the view model.
        BotaoDeFoto(
            rotulo = if (feita) "Trocar a foto do $nome" else "Escolher a foto do $nome",
            aoEscolher = { bytes ->
                falhou = false
                aoEscolher(bytes)
            },
            aoFalhar = { falhou = true },
            habilitado = habilitado,
        )
        if (feita) {
            Text(
                "Foto escolhida",
                style = PmType.corpoSm,
                color = LocalPmStatus.current.statusSucessoText,
            )
        }
    }
    // The message sits below the row and stays until a later pick succeeds.
    if (falhou) {
        MensagemDeErro("Não foi possível ler a imagem. Escolha outro arquivo.")
    }
}
