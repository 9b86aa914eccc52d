package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.normetra.operador.entrada.EscolhasDaEntradaViewModel
import com.normetra.operador.estadia.CorrecaoDePlacaViewModel
import com.normetra.operador.estadia.EdicaoDaEntradaViewModel
import com.normetra.operador.estadia.MudancaDaEstadiaViewModel
import com.normetra.operador.estadia.MudancaPossivel
import com.normetra.operador.estadia.TrocaDeVagaViewModel
import com.normetra.operador.treinamento.ModoTreinamentoViewModel
import com.normetra.tema.ComposicaoForaDaCobertura

@ComposicaoForaDaCobertura
@Composable
fun PainelDaMudanca(
    mudanca: MudancaDaEstadiaViewModel,
    somente: MudancaPossivel? = null,
    aoFechar: () -> Unit,
) {
    val estado by mudanca.estado.collectAsState()
    // Com uma mudança fixada, só ela é oferecida.
    val possiveis = estado.possiveis.filter { somente == null || it == somente }
    Painel {
        // With a fixed change, the title names it instead of the generic heading.
        Text(somente?.let { "Trocar a ${it.rotulo}" } ?: "Alterar a estadia")
        Text(
            if (somente == null)
                "Escolha o que está errado; no passo seguinte, a nova opção."
            else "Escolha"
        )
        RadioOpcoes(possiveis, estado.mudanca, mudanca::escolher, MudancaPossivel::rotulo)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) {
            Button(onClick = mudanca::avancar) { Text("Continuar") }
            bordeado(onClick = aoFechar) { Text("Cancelar") }
        }
    }
}

/**
 * Edita os nomes de quem solicitou e de quem faturará o almoço, preservando o
 * carro.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDaEdicaoDaEntrada(
    edicao: EdicaoDaEntradaViewModel,
    escolhas: EscolhasDaEntradaViewModel,
    aoFechar: () -> Unit,
) {
    val estado by edicao.estado.collectAsState()
    // The requester choice lives in escolhas, not in the edit state, so it is collected
    // separately.
    val escolhido by escolhas.estado.collectAsState()
    Painel {
        Text("Editar a entrada")
        Text("Corrija quem solicitou e quem faturará o almoço, sem mexer no carro.")
        (estado.conflito ?: estado.erro)?.let { AvisoDeErro(it) }
        ListaDeEscolha(
            titulo = "Solicitante do almoço",
            candidatos = escolhido.candidatos,
            selecionado = escolhido.escolhido,
            rotulo = DiretorioUi::nome,
            aoEscolher = escolhas::escolher,
        )
        CampoDeTexto(
            valor = estado.faturarPara,
            aoMudar = edicao::faturarPara,
            rotulo = "Quem fatura o almoço",
            aoConcluir = edicao::aplicar,
            descricao = "Sugestão: ${estado.sugestaoDeFatura}",
        )
        estado.validacao?.let { ResultadoDaValidacao(it) }
        AvisoInformativo("Entram os nomes preparados no fluxo de entrada.")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) {
            // Disabled while saving, so repeated taps cannot start a second apply.
            Button(onClick = edicao::aplicar, enabled = !estado.emAplicacao) {
                Text(if (estado.emAplicacao) "Salvando…" else "Salvar")
            }
            bordeado(onClick = aoFechar) { Text("Cancelar") }
        }
    }
}

/**
 * Corrige a placa digitada: localiza a sessão e aplica a correção a um
 * cadastro escolhido na carteira.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDaCorrecao(
    correcao: CorrecaoDePlacaViewModel,
    aoFechar: () -> Unit,
) {
    val estado by correcao.estado.collectAsState()
    Painel {
        Text("Corrigir a placa digitada")
        Text("Digite a placa correta sem apagar, cobrar ou revisar pagamentos.")
        (estado.conflito ?: estado.erro)?.let { AvisoDeErro(it) }
        CampoDeTexto(
            valor = estado.placa,
            aoMudar = correcao::editarPlaca,
            rotulo = "Placa correta",
            aoConcluir = correcao::buscar,
            descricao = "Sem hífen, com ou sem espaço",
        )
        // Once the correction is applied, the search stays disabled, so the same panel cannot look
        // up another session.
        Button(onClick = correcao::buscar, enabled = !estado.emBusca && !estado.aplicado) {
            Text(if (estado.emBusca) "Buscando…" else "Localizar a sessão")
        }
        estado.sessao?.let { sessao ->
            SessoesEncontradas(listOf(sessao)) {}
            CampoDeTexto(
                valor = estado.busca,
                aoMudar = correcao::editarBusca,
                rotulo = "Buscar a carteira pelo nome",
                aoConcluir = correcao::filtrarCarteira,
                descricao = "Ou pela matrícula/matrícula funcional",
            )
            // The hint appears only while no wallet candidates are loaded and nothing is applied
            // yet.
            if (estado.candidatos.isEmpty() && !estado.aplicado)
                Text("Busque um cadastro da carteira para aplicar a correção.")
            ListaDeEscolha(
                titulo = if (estado.aplicado) "Placa da sessão atualizada" else "Carteira",
                candidatos = estado.candidatos,
                selecionado = estado.selecionado,
                rotulo = DiretorioUi::nome,
                aoEscolher = correcao::escolher,
            )
            // A class change is only flagged here; applying still depends on a chosen person.
            if (estado.trocaDeClasse) AvisoDeErro("Selecione uma pessoa da carteira atual; a nova categoria não pode ser inferida pelo motorista.")
            estado.validacao?.let { ResultadoDaValidacao(it) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) {
                // Applying needs a chosen person, no load in progress and no earlier application.
                // A second tap after success does nothing.
                Button(onClick = correcao::aplicar, enabled = estado.pessoa != null && !estado.carregando && !estado.aplicado) { Text("Aplicar a correção") }
                // The same button closes the panel, but after a successful apply it reads as a
                // return instead of a cancel.
                Button(onClick = aoFechar) { Text(if (estado.aplicado) "Voltar ao painel" else "Cancelar") }
            }
        }
    }
}

@ComposicaoForaDaCobertura
@Composable
fun PainelDaTrocaDeVaga(
    troca: TrocaDeVagaViewModel,
    aoFechar: () -> Unit,
) {
    val estado by troca.estado.collectAsState()
    Painel {
        Text("Apontar outra vaga")
        Text("Localize a estadia e informe o número como está na borda. A ocupação deve considerar bloqueios e manutenção.")
        (estado.conflito ?: estado.erro)?.let { AvisoDeErro(it) }
        CampoDeTexto(
            valor = estado.codigo,
            aoMudar = troca::editarCodigo,
            rotulo = "Vaga correta",
            aoConcluir = troca::localizar,
            descricao = "Como está escrita na borda",
        )
        Button(onClick = troca::localizar, enabled = !estado.emBusca && !estado.aplicado) { Text(if (estado.emBusca) "Buscando…" else "Localizar a estadia") }
        estado.sessao?.let { SessoesEncontradas(listOf(it)) {} }
        estado.validacao?.let { ResultadoDaValidacao(it) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) {
            // The swap can only be applied after localizar has produced a validation result.
            Button(onClick = troca::aplicar, enabled = estado.validacao != null && !estado.carregando && !estado.aplicado) { Text("Aplicar a troca") }
            Button(onClick = aoFechar) { Text(if (estado.aplicado) "Voltar ao painel" else "Cancelar") }
        }
    }
}

/**
 * Painel do treinamento: mostra as regras, a demonstração ou o movimento
 * marcado, conforme o modo atual.
 */
@ComposicaoForaDaCobertura
@Composable
fun PainelDoTreinamento(treinamento: ModoTreinamentoViewModel) {
    val estado by treinamento.estado.collectAsState()
    Painel {
        val marcada = estado.sessao?.let { "${it.placa} na vaga ${it.vagaExibida}" }
        Text(
            when (estado.modo) {
                ModoTreinamento.DESLIGADO -> "Regras do treinamento"
                ModoTreinamento.DEMONSTRACAO_ATIVA -> "Treinamento em demonstração"
                // The title uses the marked session's plate and bay only in this mode.
                ModoTreinamento.MOVIMENTO_ATIVO -> "Treinamento $marcada"
            }
        )
        estado.erro?.let { AvisoDeErro(it) }
        // Each training mode shows its own instructions and actions. DESLIGADO is the only one
        // that can start a demonstration or a marked movement.
        when (estado.modo) {
            ModoTreinamento.DESLIGADO -> {
                Text("A demonstração mostra a tela; ela não abre a cancela nem conclui cobrança real.")
                Text("O movimento marcado usa o identificador, a vaga, a placa e o Laboratório com o sufixo TESTE.")
                Text("Para confirmar a diferença com o identificador real, ele entra em estacionamento por descarte nesta semana. Reinstalar conserva a fila, o caixa eletrônico, os comprovantes emitidos nesta data e a faixa operacional; apaga a sessão e o pagamento de ensino.")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) {
                    Button(onClick = treinamento::ativarDemonstracao) { Text("Ver a demonstração") }
                    bordeado(onClick = treinamento::iniciar) { Text("Criar o movimento marcado") }
                }
            }
            ModoTreinamento.DEMONSTRACAO_ATIVA -> {
                Text("Escolha um motorista sem misturar esta amostra com a fila real. O operador fica fixo durante a demonstração.")
                Text("O botão real continua desligado; use 'Vaga disponível' apenas para esconder esta amostra local. A operação real fica depois do Encerrar demonstração.")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) {
                    // The list position is what escolherPerfil receives, not the profile number.
                    // Index 0 is always PERFIL_DO_TREINAMENTO, and the rest follow
                    // estado.perfisDeDemonstracao in order. For example, profiles 7 and 9 give
                    // perfis [PERFIL_DO_TREINAMENTO, 7, 9], so choosing 9 sends 2.
                    var perfis = intArrayOf(PERFIL_DO_TREINAMENTO)
                    // LinkedHashMap keeps insertion order, so the pages appear in the same order
                    // as perfis. A repeated number keeps its first position in the map.
                    val opcoes = LinkedHashMap<Int, String>()
                    opcoes[PERFIL_DO_TREINAMENTO] = "Mesa, VIP e pagamento"
                    for (perfil in estado.perfisDeDemonstracao) {
                        perfis = perfis + perfil.numero
                        opcoes[perfil.numero] = perfil.rotulo
                    }

                    GrupoDePaginas(
                        paginas = opcoes,
                        selecionada = estado.perfilDeDemonstracao,
                        aoSelecionar = { treinamento.escolherPerfil(perfis.indexOf(it)) },
                        rotulo = { opcoes[it].orEmpty() },
                        contexto = textoParaAcessibilidade("Escolher o motorista de demonstração"),
                    )
                }
                // Leaving the demonstration is the only action shown in this mode.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(Espacos.INTERNO)) { Button(onClick = treinamento::encerrarDemonstracao) { Text("Encerrar demonstração") } }
            }
            ModoTreinamento.MOVIMENTO_ATIVO -> {
                Text("Leia a borda, encontre a placa em Lançados, revise e retire. Não use o fluxo real para corrigir este ensaio.")
                Text("O movimento marcado não deve seguir para CRM, fechamento fiscal ou relatório real.")
                Button(onClick = treinamento::descartar) { Text("Concluir este treinamento") }
            }
        }
    }
}
