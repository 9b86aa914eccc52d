package com.normetra.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import com.normetra.operador.configuracao.ItemDeConfiguracao
import com.normetra.sync.clienteHttp
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.windows.cifra.SegredosDoPerfil
import com.normetra.windows.cifra.mensagemDoCofreIndisponivel
import com.normetra.windows.configuracao.ConfiguracaoDoBuild
import com.normetra.windows.instancia.CanalDaJanela
import com.normetra.windows.instancia.InstanciaDoWindows
import com.normetra.windows.instancia.InstanciaUnica
import com.normetra.windows.instancia.TravaEmArquivo
import com.normetra.windows.perfil.AmbienteDaPasta
import com.normetra.windows.perfil.PastaDoPerfil
import com.normetra.windows.sistema.ProcessoDoSistema
import com.normetra.windows.sistema.SistemaOperacional
import com.normetra.windows.ui.TelaDoCofreIndisponivel
import com.normetra.windows.versao.CanalDeVersoes
import com.normetra.windows.versao.CanalDoBuild
import com.normetra.windows.versao.ComandoNoPowerShell
import com.normetra.windows.versao.ComandosDeManutencao
import com.normetra.windows.versao.FonteHttpDasVersoes
import com.normetra.windows.versao.PRAZO_DOS_COMANDOS
import com.normetra.windows.versao.ProcessoDestacado
import com.normetra.windows.versao.TrocaDaPasta
import com.normetra.windows.versao.VersaoNova
import java.awt.Desktop
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Arquivo da trava da instância única, dentro da pasta do perfil. */
private const val ARQUIVO_DA_TRAVA = "instancia.lock"

/**
 * Socket file of the window channel, also inside the profile folder.
 */
private const val ARQUIVO_DO_CANAL = "janela.sock"

/**
 * Ponto de entrada do Normetra. Resolve a pasta do perfil a partir do sistema e do projeto do build
 * e abre o App numa instância única: a trava e a janela de cada sistema vêm de `InstanciaUnica`.
 */
@MontagemForaDaCobertura
fun main() {
    val sistema = System.getProperty("os.name")
    // getValue throws if the build configuration has no project id, so a build without it stops
    // before any folder is created.
    val ambiente = ConfiguracaoDoBuild.doRecurso().valores().getValue(ItemDeConfiguracao.FIREBASE_PROJECT_ID)
    // The environment is passed as a function, so the folder is resolved from whatever variables
    // the system exposes at call time.
    val pasta = PastaDoPerfil.de(sistema, System::getenv, System.getProperty("user.home"), AmbienteDaPasta.doProjeto(ambiente))

    // One channel serves both the window of the running instance and the App, so both see the same
    // socket file in the profile folder.
    val canal = CanalDaJanela(pasta.resolve(ARQUIVO_DO_CANAL))
    InstanciaUnica.abrir(
        InstanciaUnica.travaDoSistema(sistema, InstanciaDoWindows, TravaEmArquivo(pasta.resolve(ARQUIVO_DA_TRAVA))),
        InstanciaUnica.janelaDoSistema(sistema, InstanciaDoWindows, canal),
        {},
    ) { abrirOApp(sistema, pasta, canal) }
}

/**
 * Só entra no App depois que o cofre do perfil estiver pronto. Enquanto verifica, não mostra nada;
 * se o cofre não estiver disponível, mostra a tela do cofre indisponível com a opção de tentar de novo.
 */
@ComposicaoForaDaCobertura
@Composable
private fun ComOCofrePronto(
    sistema: String,
    segredos: SegredosDoPerfil,
    app: @Composable () -> Unit,
) {
    // A tentativa é só uma contagem que se incrementa. Mudá-la é o que faz o produceState rodar
    // outra vez, porque ele reexecuta quando a chave dele muda.
    var tentativa by remember { mutableStateOf(0) }
    val pronto by produceState<Boolean?>(null, tentativa) {
        // Resets to null before each check, so a retry hides the unavailable screen and shows
        // nothing until the new result arrives.
        value = null
        // The vault check runs on the IO dispatcher so it never blocks the composition thread.
        value = withContext(Dispatchers.IO) { segredos.verificaCofre() }
    }
    when (pronto) {
        // Nenhuma tela enquanto isso.
        null -> Unit
        true -> app()
        false -> TelaDoCofreIndisponivel(
            mensagemDoCofreIndisponivel(SistemaOperacional.de(sistema)),
            remember { { tentativa++ } },
        )
    }
}

/**
 * Traz a janela existente para a frente: desminimiza, pede o foco e, quando o sistema suporta,
 * pede também o primeiro plano ao `Desktop`.
 */
@MontagemForaDaCobertura
private fun trazerParaFrente(janela: ComposeWindow) {
    // The window is restored before toFront, because a minimized window would stay iconified even
    // when brought forward.
    janela.isMinimized = false
    janela.toFront()
    janela.requestFocus()
    // requestForeground is only called when the Desktop API and this action are both supported,
    // since otherwise the call throws.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND)) {
        Desktop.getDesktop().requestForeground(true)
    }
}

/**
 * Monta o canal de novas versões deste App a partir da configuração do build e da pasta do perfil.
 * A decisão em si fica no [CanalDoBuild].
 */
@MontagemForaDaCobertura
private fun versaoNovaDoBuild(
    sistema: String,
    build: ConfiguracaoDoBuild,
    pasta: Path,
): CanalDeVersoes {
    // Only the exact Windows value counts, and every other system gets false.
    val noWindows = SistemaOperacional.de(sistema) == SistemaOperacional.WINDOWS
    return CanalDoBuild.de(
        noWindows,
        build.versaoDoApp,
        build.urlDasVersoes,
        build.chaveDasVersoes,
        Path.of(System.getProperty("java.home")),
        pasta,
    ) { atual, chave, versoes, instalacao ->
        val fonte = FonteHttpDasVersoes(clienteHttp(), build.urlDasVersoes)
        VersaoNova(
            atual,
            fonte,
            chave,
            versoes,
            TrocaDaPasta(
                versoes,
                instalacao,
                ProcessHandle.current().pid(),
                ProcessoDestacado(),
            ),
            ComandosDeManutencao(
                fonte,
                versoes,
                ComandoNoPowerShell(
                    ProcessoDoSistema(PRAZO_DOS_COMANDOS, versoes.pastaDosComandos),
                ),
            ),
        )
    }
}
