package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.normetra.operador.impressao.GeradorDeQr
import com.normetra.operador.impressao.ImpressaoDosCelularesViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.QrNaTela

/**
 * Os tickets dos celulares e tablets: marcar este computador como a impressora deles, abrir e
 * fechar o pareamento com o convite em QR e esquecer um celular pareado. [problemaDoServico] é o
 * aviso de quando o serviço da rede local não subiu.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDosTicketsDosCelulares(
    celulares: ImpressaoDosCelularesViewModel,
    problemaDoServico: String?,
) {
    val estado by celulares.estado.collectAsState()

    Painel {
        TituloDeSecao("Tickets dos celulares e tablets")

        // A marca deste computador como a impressora dos celulares e tablets.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Este computador imprime os tickets dos celulares e tablets",
                modifier = Modifier.weight(1f),
                style = PmType.corpo,
                fontWeight = FontWeight.Medium,
            )
            // Disabled while the mark is being saved, as the view model ignores taps then.
            Switch(
                checked = estado.imprimeOsDosCelulares,
                onCheckedChange = { celulares.alternarPadrao() },
                enabled = !estado.gravando,
            )
        }
        Text(estado.semQr, style = PmType.corpoSm, color = MaterialTheme.colorScheme.onSurfaceVariant)
        problemaDoServico?.let { AvisoDeAlerta(it) }
        estado.erro?.let { MensagemDeErro(it) }

        // O pareamento: sem rede o celular não chega a este computador.
        if (estado.semRede) {
            AvisoNeutro("Este computador não está em rede: os celulares e tablets não conseguem parear.")
        } else {
            val codigo = estado.codigo
            if (codigo == null) {
                BotaoSecundario(texto = "Parear celular ou tablet", aoTocar = celulares::abrirPareamento)
            } else {
                Rotulo("Leia o QR no celular ou tablet, ou digite o código")
                estado.qr?.let { convite ->
                    val modulos = remember(convite) { GeradorDeQr.modulos(convite) }
                    QrNaTela(modulos, Modifier.width(MedidasDosCelulares.larguraDoQr))
                }
                Text(codigo.naTela, style = PmType.codigo)
                Text(
                    "Endereço deste computador: ${estado.enderecos.joinToString(", ")}",
                    style = PmType.corpoSm,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                BotaoTerciario(texto = "Fechar o pareamento", aoTocar = celulares::fecharPareamento)
            }
        }

        // Os celulares e tablets já pareados, cada um com o botão que o esquece.
        if (estado.celulares.isNotEmpty()) {
            Rotulo("Pareados")
            Column {
                estado.celulares.forEach { celular ->
                    LinhaDeLista {
                        Text(celular.nome, modifier = Modifier.weight(1f), style = PmType.corpo)
                        BotaoTerciario(texto = "Esquecer", aoTocar = { celulares.esquecer(celular.celularId) })
                    }
                }
            }
        }
    }
}
