package com.normetra.windows

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.normetra.operador.configuracao.ItemDeConfiguracao
import com.normetra.operador.configuracao.ResultadoDaConfiguracao
import com.normetra.operador.marca.MarcaNaTela
import com.normetra.operador.navegacao.Tela
import com.normetra.ui.EtiquetaDoAmbiente
import com.normetra.windows.cifra.SegredosDoPerfil
import com.normetra.windows.configuracao.ConfiguracaoDoBuild
import com.normetra.windows.ui.AvisoDaVersaoNovaNoCanto
import com.normetra.windows.ui.PassoAPassoNoWindows
import com.normetra.windows.ui.TelaDaTrocaDeVersao
import com.normetra.windows.ui.TelaDeConfiguracaoIncompleta
import com.normetra.windows.versao.CanalDeVersoes
import com.normetra.windows.versao.EstadoDaVersaoNova
import java.nio.file.Path

// Leitura e escrita dos estados delegados usados pelas telas da janela.
private fun tentativaAtual(tentativa: MutableState<Int>): Int { return tentativa . value }

private fun definirTentativa(tentativa: MutableState<Int>, valor: Int) { tentativa . value = valor }

private fun prontoAtual(pronto: State<Boolean?>): Boolean? { return pronto . value }

@Composable
private fun AbrirOAppConteudo(
    configuracao: ResultadoDaConfiguracao,
    sistema: String,
    segredos: SegredosDoPerfil,
    build: ConfiguracaoDoBuild,
    versaoNova: CanalDeVersoes,
    estadoDaVersao: State<EstadoDaVersaoNova>,
    pasta: Path,
    passoAPasso: MutableState<Boolean>
) {
    // Box stacks children in order, so the label, corner notice and step-by-step guide are drawn
    // over whichever screen is chosen.
    Box(Modifier.fillMaxSize()) {
        // Uma troca de versão em andamento tem prioridade sobre a configuração.
        val trocando = estadoDaVersaoDe(estadoDaVersao) as? EstadoDaVersaoNova.Trocando
        // A result that is neither Incompleta nor Completa shows no screen, but the overlays below
        // still render.
        when {
            trocando != null -> TelaDaTrocaDeVersao(trocando)
            configuracao is ResultadoDaConfiguracao.Incompleta ->
                TelaDeConfiguracaoIncompleta(configuracao.problemas)
            configuracao is ResultadoDaConfiguracao.Completa -> ComOCofrePronto(sistema, segredos) {
                // No keys: the assembly is built once while this branch stays composed, so later
                // changes to configuracao, segredos or pasta do not rebuild it.
                val operador = remember {
                    MontagemDoOperador(
                        configuracao.configuracao,
                        build.versaoDoApp,
                        segredos,
                        pasta
                    )
                }
                // Remembered so Operador receives the same lambda on every recomposition.
                val abrirPassoAPasso = remember { { definirPassoAPasso(passoAPasso, true) } }
                Operador(operador, versaoNova, abrirPassoAPasso)
            }
        }
        // identifica o ambiente Firebase e a versão do app.
        EtiquetaDoAmbiente(build.valores().getValue(ItemDeConfiguracao.FIREBASE_PROJECT_ID), build.versaoDoApp)

        // Keyed on versaoNova so the reference follows a new channel; the other callback only sets
        // passoAPasso to true and never needs to change.
        AvisoDaVersaoNovaNoCanto(estadoDaVersaoDe(estadoDaVersao), remember(versaoNova) { versaoNova::abrir }, remember { { definirPassoAPasso(passoAPasso, true) } })
        // Closing only clears the flag; both the corner notice and the operator screen can set it
        // again.
        if (passoAPassoAtivo(passoAPasso)) PassoAPassoNoWindows(remember { { definirPassoAPasso(passoAPasso, false) } })
    }
}

/**
 * Reading value here during composition still subscribes the caller, so a state change recomposes
 * it.
 */
private fun estadoDaVersaoDe(estado: State<EstadoDaVersaoNova>) = estado.value
private fun passoAPassoAtivo(passoAPasso: MutableState<Boolean>): Boolean = passoAPasso.value
private fun definirPassoAPasso(passoAPasso: MutableState<Boolean>, valor: Boolean) { passoAPasso . value = valor }
private fun marcaAtual(marca: State<MarcaNaTela>): MarcaNaTela { return marca . value }
private fun quarentenaVistaAtiva(quarentenaVista: MutableState<Boolean>): Boolean { return quarentenaVista . value }
private fun definirQuarentenaVista(quarentenaVista: MutableState<Boolean>, valor: Boolean) { quarentenaVista . value = valor }
private fun estadoDoOperador(estado: State<EstadoDaVersaoNova>): EstadoDaVersaoNova { return estado . value }
private fun telaAtual(tela: State<Tela>): Tela { return tela . value }
private fun atualizacaoObrigatoria(atualizacao: State<String?>): String? { return atualizacao . value }
private fun problemaDoServico(problema: State<String?>): String? { return problema . value }
