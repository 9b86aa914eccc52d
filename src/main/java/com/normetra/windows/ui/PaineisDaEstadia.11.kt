package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType

// Panel for moving a stay to another parking space: header, current space, notices,
// and either the move confirmation or the searchable list of free spaces.
@Composable
private fun PainelDaTrocaDeVaga(ao: AoPedirAbertura, aoFechar: () -> Unit) {
    // Keyed on the container, so the same troca and its state survive recomposition; a new one is
    // built only when the container changes.
    val troca = remember(ao.appContainer) { ao.appContainer.novaTrocaDeVaga() }
    val estado by troca.estado.collectAsState()
    // Restarts the stay whenever the prefilled id or the opening message changes; a null id starts
    // nothing. On completion the panel closes before the vehicle id is passed on.
    LaunchedEffect(ao.preenchido, ao.mensagemDoInicio) {
        ao.preenchido?.let {
            troca.iniciar(
                estadiaId = it,
                mensagemInicial = ao.mensagemDoInicio,
                aoConcluir = { veiculoId ->
                    aoFechar()
                    ao.aoConcluir(veiculoId)
                }
            )
        }
    }

    Painel {
        Cabecalho("Mudar de vaga", aoFechar)
        Row(
            horizontalArrangement = Arrangement.spacedBy(PmSpacing.s4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PlacaOuSemPlaca(estado.estadia?.placa)
            Text("Vaga de agora: ${estado.vagaAtual}", style = tabular(PmType.corpo))
        }
        estado.aviso?.let { AvisoNeutro(it) }
        estado.concluida?.let { Confirmacao(it) }
        // Choices are hidden while loading, once the move is done, or when this stay cannot move.
        if (!estado.carregando && estado.concluida == null && estado.podeTrocar) {
            val confirmacao = estado.confirmacao
            if (confirmacao != null) {
                Text(confirmacao, style = PmType.titulo3)
                Row(horizontalArrangement = Arrangement.spacedBy(PmSpacing.s3)) {
                    BotaoPrimario("Mover", troca::confirmar,
                        modifier = Modifier.weight(1f), gravando = estado.gravando)
                    // Disabled while saving so the choice cannot be undone mid-save.
                    BotaoTerciario("Voltar", troca::desfazerEscolha, habilitado = !estado.gravando)
                }
            } else if (estado.semVagaCompativel) {
                AvisoNeutro("Nenhuma vaga livre aceita este veículo agora.")
            } else {
                Campo("Buscar vaga", estado.busca, troca::filtrar)
                estado.vagas.forEach { vaga ->
                    OpcaoDaLista(vaga.rotulo, false, vaga.tipo.sigla) { troca.escolher(vaga.id) }
                }
                // The no-compatible-space case was handled above, so an empty list here means the
                // search filtered everything out.
                if (estado.vagas.isEmpty()) {
                    Text("Nenhuma vaga livre encontrada com esta busca.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, style = PmType.corpo)
                }
            }
        }
        estado.erro?.let { MensagemDeErro(it) }
    }
}
