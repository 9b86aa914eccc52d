package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import com.normetra.operador.consulta.ConsultaViewModel
import com.normetra.operador.consulta.ModoDaConsulta
import com.normetra.operador.fila.PedidoDeRetiradaViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.vistoria.EstadiaDaVistoria
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

/**
 * A consulta: a placa digitada ou o QR do ticket levam à estadia, mostrada
 * com as suas ações.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDeConsulta(
    moldura: MolduraDaUnidade,
    tela: Tela.Consulta,
    consulta: ConsultaViewModel,
    pedidoDeRetirada: PedidoDeRetiradaViewModel,
    acoes: AcoesDaEstadia,
) {
    val estado by consulta.estado.collectAsState()
    val resultado = estado.resultado
    val leitura = estado.leitura
    val foraDoAparelho = estado.foraDoAparelho

    // A vistoria aberta é descartada quando muda a estadia consultada.
    val vistoriaAberta = remember(resultado?.estadiaId) {
        // Keying on `resultado?.estadiaId` also resets this to null when the result is cleared.
        mutableStateOf<EstadiaDaVistoria?>(null)
    }

    val pediuOTeclado = remember { mutableStateOf(false) }
    // Anything typed on the plate keys or in the ticket keeps the keyboard open even if it was
    // never requested, so typing by physical keys shows it on its own.
    val digitado = estado.teclado.caracteres.any { it != null } || estado.ticket.isNotEmpty()
    // A result or a `foraDoAparelho` notice always hides the keyboard, whatever was requested or
    // typed.
    val tecladoAberto = resultado == null && foraDoAparelho == null &&
        (pediuOTeclado.value || digitado)

    val estacoesPorPlaca = AlvoDaPlaca(
        consulta::teclar,
        consulta::apagar,
        consulta::limpar,
        consulta::consultar,
        consulta::novaConsulta,
    )
    // Teclas físicas só alimentam a placa quando não há vistoria aberta.
    fun teclouNaConsulta(evento: KeyEvent): Boolean {
        // Returning false leaves the key event unhandled here. This happens while a vistoria is
        // open or when the mode is not PLACA.
        if (vistoriaAberta.value != null || estado.modo != ModoDaConsulta.PLACA) return false
        // Keys that `Teclas.daPlaca` does not map are also left unhandled.
        val tecla = Teclas.daPlaca(evento.key, evento.utf16CodePoint.toChar()) ?: return false
        aplicar(tecla, estacoesPorPlaca)
        return true
    }

    TelaDaUnidade(
        moldura,
        tela,
        "Consulta",
        aoTeclar = ::teclouNaConsulta,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
        ) {
            BotaoSecundario(
                rotulo = if (tecladoAberto) "Ocultar teclado" else "Digitar manualmente a placa",
                aoTocar = {
                    if (tecladoAberto) {
                        // Hiding the keyboard also clears what was typed. Otherwise `digitado`
                        // would stay true and keep the keyboard open.
                        pediuOTeclado.value = false
                        consulta.limpar()
                    } else {
                        pediuOTeclado.value = true
                    }
                },
                modifier = Modifier.weight(1f),
                icone = Icones.teclado,
            )
            BotaoSecundario(
                rotulo = "Ler QR do ticket",
                aoTocar = consulta::lerQR,
                modifier = Modifier.weight(1f),
                habilitado = !estado.consultando,
                icone = Icones.qr,
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s6),
            verticalAlignment = Alignment.Top,
        ) {
            if (tecladoAberto) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
                ) {
                    Busca(estado, consulta)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            ) {
                // This notice is independent of the branches below and appears alongside whichever
                // one is shown.
                if (estado.naoEncontrado) {
                    Text(
                        text = "Nenhuma estadia no pátio ou encerrada há pouco com este ticket.",
                        style = PmType.corpo,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // `foraDoAparelho` takes precedence over a result: the result is not shown while
                // it is set.
                if (foraDoAparelho != null) {
                    ForaDoAparelho(foraDoAparelho)
                    BotaoTerciario(
                        rotulo = "Nova consulta (Esc)",
                        aoTocar = consulta::novaConsulta,
                    )
                } else if (resultado == null) {
                    NoPatio(estado, consulta)
                } else {
                    Resultado(
                        moldura,
                        resultado,
                        pedidoDeRetirada,
                        acoes,
                        estado.vistorias,
                        vistoriaAberta.value,
                        { vistoriaAberta.value = it },
                        consulta::novaConsulta,
                    )
                }
            }
        }
    }

    // Composed after the screen, and only while `estado.leitura` is set.
    if (leitura != null) {
        LeituraDoQRDaConsulta(leitura, consulta)
    }
}
