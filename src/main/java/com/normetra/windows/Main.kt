/*
 * Starts the desktop app and lets only one process run it per profile folder. `main` derives the
 * profile folder from the operating system name and the Firebase project id, then hands a lock, a
 * window channel and a start block to `InstanciaUnica`; a second launch reaches the running
 * process through that channel, which brings its window to the front. `abrirOApp` builds the
 * profile secrets, the build configuration and the new-version channel once, then runs a single
 * Compose window. The window shows, in priority order, the version-swap screen, the
 * incomplete-configuration screen or, once the vault check passes, the operator screens. Those
 * screens are chosen from the navigation state of `MontagemDoOperador`, and a mandatory update
 * replaces all of them.
 */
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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.State
import com.normetra.operador.impressao.EscolhaDaImpressoraViewModel
import com.normetra.operador.impressao.ImpressaoDosCelularesViewModel
import com.normetra.operador.navegacao.Tela
import com.normetra.operador.treinamento.ModoTreinamentoViewModel
import com.normetra.windows.ui.PainelDaImpressora
import com.normetra.windows.ui.PainelDoTreinamento
import com.normetra.windows.ui.PainelDaVersaoDoApp
import com.normetra.windows.ui.PainelDosTicketsDosCelulares
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import androidx.compose.runtime.CompositionLocalProvider
import com.normetra.tema.NormetraTheme
import com.normetra.windows.ui.LocaisDasTelas
import com.normetra.windows.ui.AlertaDoBancoGuardado
import com.normetra.windows.versao.EstadoDaVersaoNova
import javax.swing.SwingUtilities
import androidx.compose.runtime.rememberCoroutineScope
import com.normetra.windows.ui.AcaoDaVersaoNova
import com.normetra.windows.ui.TelaDeAtualizacaoObrigatoria
import com.normetra.windows.ui.TelaDeEntrada
import com.normetra.windows.ui.TelaDoAparelho
import kotlinx.coroutines.launch
import com.normetra.windows.ui.AcoesDaEstadia
import com.normetra.windows.ui.TelaDaFila
import com.normetra.windows.ui.TelaDasImpressoes
import com.normetra.windows.ui.TelaDeConsulta
import com.normetra.windows.ui.TelaDeNovaEntrada
import com.normetra.windows.ui.TelaDeSaida
import com.normetra.windows.ui.TelaDoCaixa
import com.normetra.windows.ui.TelaDoHistoricoDeSaidas
import com.normetra.windows.ui.TelaDoMapa
import com.normetra.windows.ui.TelaDoPatio
import com.normetra.windows.ui.TelaInicial
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.normetra.operador.configuracao.ResultadoDaConfiguracao
import com.normetra.operador.marca.MarcaNaTela
import com.normetra.ui.EtiquetaDoAmbiente
import com.normetra.windows.ui.AvisoDaVersaoNovaNoCanto
import com.normetra.windows.ui.PassoAPassoNoWindows
import com.normetra.windows.ui.TelaDaTrocaDeVersao
import com.normetra.windows.ui.TelaDeConfiguracaoIncompleta

/** Arquivo da trava da instância única, dentro da pasta do perfil. */
private const val ARQUIVO_DA_TRAVA = "instancia.lock"

/**
 * Socket file of the window channel, also resolved inside the profile folder; a second launch uses
 * it to ask the running process to show its window.
 */
private const val ARQUIVO_DO_CANAL = "janela.sock"

/**
 * Ponto de entrada do Normetra. Resolve a pasta do perfil a partir do sistema e do projeto do build
 * e abre o App numa instância única: a trava e a janela de cada sistema vêm de `InstanciaUnica`.
 */
@MontagemForaDaCobertura
fun main() {
    // The raw `os.name` string is passed on as-is and decides the lock, the window channel, the
    // vault message and the Windows check of the version channel.
    val sistema = System.getProperty("os.name")
    // The project id picks the folder environment, so the folder, and the lock and channel files
    // resolved inside it, depend on the project.
    val ambiente = ConfiguracaoDoBuild.doRecurso().valores().getValue(ItemDeConfiguracao.FIREBASE_PROJECT_ID)
    // The environment lookup is handed over as the `System::getenv` function reference rather than
    // read here.
    val pasta = PastaDoPerfil.de(sistema, System::getenv, System.getProperty("user.home"), AmbienteDaPasta.doProjeto(ambiente))

    // The same channel object is given both to `InstanciaUnica` and to `abrirOApp`, where the
    // window listens on it.
    val canal = CanalDaJanela(pasta.resolve(ARQUIVO_DO_CANAL))
    // The lock and the window are chosen per system from `InstanciaDoWindows` and the file-based
    // alternatives; the last block runs only in the process that gets to open the instance.
    InstanciaUnica.abrir(
        InstanciaUnica.travaDoSistema(sistema, InstanciaDoWindows, TravaEmArquivo(pasta.resolve(ARQUIVO_DA_TRAVA))),
        InstanciaUnica.janelaDoSistema(sistema, InstanciaDoWindows, canal),
        avisoDeInstanciaAberta,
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
    // The state starts at null and is keyed on `tentativa`, so each retry restarts the producer.
    val pronto by produceState<Boolean?>(null, tentativa) {
        // Resetting to null clears the unavailable screen while the check runs again; without it
        // the old false result would stay on screen until the new one arrives.
        value = null
        // The vault preparation runs on the IO dispatcher, so the UI thread is not blocked while
        // it works.
        value = withContext(Dispatchers.IO) { prepararSegredos(segredos) }
    }
    when (pronto) {
        // Nenhuma tela enquanto isso.
        null -> Unit
        // The app content is composed only while the result is true; if the result changes, the
        // content leaves composition and its remembered state is lost.
        true -> app()
        // The retry lambda is remembered so its identity stays stable. Each press bumps the
        // counter, for example from 0 to 1, which changes the producer key and starts a new check.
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
    // The window is restored before `toFront`, so a minimized window is actually raised.
    janela.isMinimized = false
    janela.toFront()
    janela.requestFocus()
    // `Desktop.getDesktop` and `requestForeground` throw on platforms without support, so both
    // checks come first; the `true` argument asks for all of the app's windows.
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
    // Only this flag is derived from the system name here; `CanalDoBuild` decides what happens off
    // Windows.
    val noWindows = SistemaOperacional.de(sistema) == SistemaOperacional.WINDOWS
    // The running JVM's home directory is passed alongside the profile folder. The trailing lambda
    // receives the current version, key, versions and installation, and builds the `VersaoNova`
    // when `CanalDoBuild` calls it.
    return CanalDoBuild.de(
        noWindows,
        build.versaoDoApp,
        build.urlDasVersoes,
        build.chaveDasVersoes,
        Path.of(System.getProperty("java.home")),
        pasta,
    ) { atual, chave, versoes, instalacao ->
        val fonte = FonteHttpDasVersoes(clienteHttp(), build.urlDasVersoes)
        // A single HTTP source is shared by the version check and the maintenance commands. The
        // folder swap gets this process's pid and a detached process. PowerShell commands run with
        // the `PRAZO_DOS_COMANDOS` time limit inside the versions' command folder.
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

/** Monta no caixa da unidade os painéis do treinamento, da impressora, dos tickets dos celulares e da versão do app. */
@Composable
fun ColumnScope.telaDaUnidadeConteudo(
    treinamento: ModoTreinamentoViewModel,
    impressora: EscolhaDaImpressoraViewModel,
    montagem: MontagemDoOperador,
    tela: Tela.Operacional,
    celulares: ImpressaoDosCelularesViewModel,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit,
    problemaDoServico: State<String?>,
) {
    // The four panels are laid out in this order inside the caller's column.
    PainelDoTreinamento(treinamento)
    // The sample ticket is built from the current screen only when the printer panel calls the
    // lambda.
    PainelDaImpressora(impressora) { montagem.ticketDeExemplo(tela) }
    // Reading `.value` here subscribes this content to changes in the service problem, so the
    // panel recomposes when it changes.
    PainelDosTicketsDosCelulares(celulares, problemaDoServico.value)
    // Versão instalada, lida da configuração do build uma só vez e lembrada entre recomposições.
    val instalada = remember { ConfiguracaoDoBuild.doRecurso().versaoDoApp }
    // The panel gets both the channel, for its live state and actions, and the installed version
    // read above.
    PainelDaVersaoDoApp(
        versaoNova = versaoNova,
        instalada = instalada,
        abrirPassoAPasso = abrirPassoAPasso,
    )
}

/**
 * Runs only in the process that owns the single instance. The secrets, configuration and version
 * channel are created before `application`, so they outlive every recomposition and window change.
 */
@MontagemForaDaCobertura
private fun abrirOApp(sistema: String, pasta: Path, canal: CanalDaJanela) {
    // Secrets are tied to the system and the profile folder; `ComOCofrePronto` prepares them
    // later, off the UI thread.
    val segredos = SegredosDoPerfil(sistema, pasta)
    // The build resource is read again here, apart from the read in `main`.
    val build = ConfiguracaoDoBuild.doRecurso()
    // The configuration result is computed once; an incomplete result keeps the operator screens
    // from ever being built.
    val configuracao = build.configuracao()
    // Built here rather than in composition, so a single channel serves the whole application.
    val versaoNova = versaoNovaDoBuild(sistema, build, pasta)
    // Começa a procurar versão nova já na partida.
    versaoNova.abrir()
    // `application` blocks until `exitApplication` is called.
    application {
        // Collected at this level, so both the version-swap check below and the window content
        // react to the same state.
        val versaoNovaDaTela = versaoNova.estado.collectAsState()
        // Shared flag for the step-by-step guide. The corner notice, the operator screens and the
        // guide's own close action all write it.
        val passoAPassoVisita = remember { mutableStateOf(false) }
        // Acompanha a versão nova enquanto o app está aberto.
        LaunchedEffect(Unit) { confirmarAbertura(versaoNova) }
        LaunchedEffect(Unit) { vigiarEmSegundoPlano(versaoNova) }
        // Quando a troca de versão começa, o app fecha.
        (versaoNovaDaTela.value as? EstadoDaVersaoNova.Trocando)?.let { trocando ->
            LaunchedEffect(trocando) { fecharAplicacaoDepois(this@application) }
        }
        // Closing the window ends the whole application, not just the window.
        val fecharApp = ::exitApplication

        // 1366×860 is the initial size only; `rememberWindowState` keeps the user's later changes
        // across recompositions.
        Window(
            onCloseRequest = fecharApp,
            state = rememberWindowState(size = DpSize(1366.dp, 860.dp)),
            title = "Normetra",
            icon = painterResource("icone/normetra.png")
        ) {
            // Liga o canal que abre a janela: um segundo arranque manda um recado e
            // este mesmo processo traz a janela dona à frente, em vez de abrir outra.
            DisposableEffect(Unit) {
                // The listener callback may arrive off the AWT event thread, so the window is
                // touched only inside `invokeLater`.
                val escuta = InstanciaUnica.ouvirPedidosDaJanela(sistema, canal) {
                    SwingUtilities.invokeLater { trazerParaFrente(window) }
                }
                // Closing the listener when the window leaves composition stops later launches
                // from reaching a disposed window.
                onDispose { escuta.close() }
            }
            NormetraTheme {
                // The outer theme has no brand colors; `Operador` later applies the brand theme
                // around the operator screens.
                AbrirOAppConteudo(
                    configuracao = configuracao,
                    sistema = sistema,
                    segredos = segredos,
                    build = build,
                    versaoNova = versaoNova,
                    estadoDaVersao = versaoNovaDaTela,
                    pasta = pasta,
                    passoAPasso = passoAPassoVisita
                )
            }
        }
    }
}

/**
 * Applies the operator's brand to every screen and shows the quarantined-database alert above them
 * until it is dismissed.
 */
@MontagemForaDaCobertura
@Composable
private fun Operador(
    montagem: MontagemDoOperador,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit
) {
    // A marca do operador vale para todas as telas e dá as cores do tema.
    val marca by montagem.marca.collectAsState()
    // The dismissed flag lives only in this composition. Once set, the alert stays hidden even if
    // `quarentena` later points to another database, until `Operador` leaves composition.
    var quarentenaVista by remember { mutableStateOf(false) }

    // The brand is read from a state flow, so a brand change recomposes the theme colors and every
    // screen that reads the composition local.
    CompositionLocalProvider(LocaisDasTelas.marca provides marca) {
        NormetraTheme(marca.cores) {
            TelasDoOperador(montagem, versaoNova, abrirPassoAPasso)
            // Se algum banco foi posto em quarentena e o aviso ainda não foi visto,
            // ele aparece sobre as telas.
            val banco = montagem.quarentena?.takeIf { !quarentenaVista }
            // The alert is composed after the screens, so it draws on top of them.
            if (banco != null) {
                AlertaDoBancoGuardado(
                    banco,
                    { quarentenaVista = true }
                )
            }
        }
    }
}

/**
 * Picks the operator screen from navigation state; a pending mandatory update takes precedence
 * over every other screen.
 */
@MontagemForaDaCobertura
@Composable
private fun TelasDoOperador(
    montagem: MontagemDoOperador,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit,
) {
    // The current screen comes from a state flow; the mandatory-update flow below starts at null,
    // so normal screens show until it emits a message.
    val tela by montagem.navegacao.tela.collectAsState()
    // A non-null value is the message shown by the blocking update screen.
    val atualizacao by montagem.navegacao.atualizacaoObrigatoria.collectAsState(initial = null)
    // Update required blocks every other screen.
    atualizacao?.let { mensagem ->
        val estado by versaoNova.estado.collectAsState()
        // This scope belongs to the update branch; leaving it cancels any search started by the
        // PROCURAR action.
        val escopo = rememberCoroutineScope()
        // Download while the screen is mounted.
        LaunchedEffect(mensagem) {
            // Keyed on the message, so a new message starts the search again; the search runs on
            // IO for as long as the screen stays composed.
            withContext(Dispatchers.IO) {
                procurarVersao(versaoNova)
            }
        }
        TelaDeAtualizacaoObrigatoria(
            mensagem = mensagem,
            versaoNova = estado,
            agir = { acao ->
                when (acao) {
                    // A manual new search is launched on IO in the branch scope, so it stops if
                    // the update screen leaves.
                    AcaoDaVersaoNova.PROCURAR -> escopo.launch(Dispatchers.IO) {
                        procurarVersaoNovamente(versaoNova)
                    }
                    // The swap starts directly; the resulting Trocando state makes `abrirOApp`
                    // close the application.
                    AcaoDaVersaoNova.TROCAR -> versaoNova.trocarAgora()
                }
            },
            abrirPassoAPasso = abrirPassoAPasso,
        )
        // The early return keeps the navigation `when` below from composing any screen behind the
        // update screen.
        return
    }
    when (val atual = tela) {
        // The entry screen needs only the session.
        Tela.Entrada -> TelaDeEntrada(montagem.sessao)
        is Tela.Aparelho -> {
            // The device model is rebuilt for each new `Tela.Aparelho` value, and its coroutines
            // run in a scope that is cancelled when this branch leaves.
            val escopo = rememberCoroutineScope()
            val model = remember(atual) { montagem.aparelho(escopo) }
            TelaDoAparelho(atual.sessao, aparelho = model, conexao = montagem.conexao, navegacao = montagem.navegacao)
        }
        is Tela.Operacional -> {
            // Operator of a unit: answers the phones while this screen is shown, restarting
            // when the device or the network changes.
            val aparelho = atual.aparelho
            // Only the device and the network are effect keys. Other changes to `atual` keep the
            // running service, which stays built from the screen value of the time it started.
            val rede = atual.sessao.rede
            // On a key change, Compose disposes the old effect before starting the new one, so the
            // previous service is closed before another one answers the phones.
            DisposableEffect(aparelho, rede) {
                val servico = montagem.atenderOsCelulares(atual)
                onDispose { servico.close() }
            }
            // The phone service and the unit screen are siblings, so the service runs on every
            // operational screen, not only on the cashier screen.
            TelaDaUnidade(montagem, atual, versaoNova, abrirPassoAPasso)
        }
    }
}

/**
 * Monta os view models da tela operacional atual (refeitos a cada troca de tela) e
 * mostra o setor correspondente dentro da moldura da unidade.
 */
@MontagemForaDaCobertura
@Composable
private fun TelaDaUnidade(
    montagem: MontagemDoOperador,
    tela: Tela.Operacional,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit,
) {
    // The single scope for all view models below is cancelled only when `TelaDaUnidade` leaves
    // composition, not when `tela` changes.
    val escopoDaTela = rememberCoroutineScope()
    when (tela) {
        is Tela.Inicio -> {
            // Each `remember(tela)` builds a new view model whenever the screen value changes, so
            // a navigation to an equal value keeps the existing ones.
            val inicio = remember(tela) { montagem.inicio(escopoDaTela, tela) }
            val pendencia = remember(tela) { montagem.pendenciaDoInicio(escopoDaTela, tela) }
            val relatorioDoDia = remember(tela) { montagem.relatorioDoDia(escopoDaTela, tela) }
            val comprovanteDoCaixa = remember(tela) { montagem.comprovanteDoCaixa(escopoDaTela, tela) }
            TelaInicial(
                montagem,
                tela,
                inicio,
                pendencia,
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                relatorioDoDia,
                comprovanteDoCaixa,
            )
        }

        is Tela.NovaEntrada, is Tela.LeituraDePlaca -> {
            // Both screen kinds share the new-entry flow. Only `NovaEntrada` carries a plate;
            // `LeituraDePlaca` passes null.
            val entrada = remember(tela) {
                montagem.novaEntrada(escopoDaTela, tela, (tela as? Tela.NovaEntrada)?.placa)
            }
            // The choices are built from the entry view model above, so it must be created first.
            val escolhas = remember(tela) { montagem.escolhasDaEntrada(escopoDaTela, tela, entrada) }
            val vistoriasOferecidas = remember(tela) { montagem.vistoriasOferecidas(tela) }
            TelaDeNovaEntrada(
                montagem,
                tela,
                entrada,
                escolhas,
                vistoriasOferecidas,
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                { escopo, estadia -> montagem.reimpressaoDoTicket(escopo, tela, estadia) },
                { escopo, estadia -> montagem.edicaoDaEntrada(escopo, tela, estadia) },
                { escopo, estadia -> montagem.mudanca(escopo, tela, estadia) },
            )
        }

        is Tela.Patio -> {
            // The yard and its duplicate-entry list are rebuilt together when the screen changes.
            val patio = remember(tela) { montagem.patio(escopoDaTela, tela) }
            // Unlike most view models here, the duplicates take no scope.
            val duplicadas = remember(tela) { montagem.entradasDuplicadas(tela) }
            TelaDoPatio(
                montagem,
                tela,
                patio,
                duplicadas,
                { escopo, estadia, motivo -> montagem.mudanca(escopo, tela, estadia, motivo) },
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
            )
        }

        is Tela.Saida -> {
            // Checkout is built first because the discount below depends on it.
            val saida = remember(tela) { montagem.saida(escopoDaTela, tela) }
            val pedido = remember(tela) { montagem.pedidoDeRetirada(escopoDaTela, tela) }
            // The discount takes the same checkout instance as the screen, so both act on one
            // checkout state.
            val desconto = remember(tela) { montagem.desconto(escopoDaTela, tela, saida) }
            TelaDeSaida(
                montagem,
                tela,
                saida,
                pedido,
                desconto,
                { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                { escopo, estadia -> montagem.reimpressaoDoTicket(escopo, tela, estadia) },
                { escopo, estadia -> montagem.reciboDaEstadia(escopo, tela, estadia) },
                { escopo, estadia -> montagem.mudanca(escopo, tela, estadia) },
            )
        }

        is Tela.Caixa -> {
            // The cashier screen holds the most view models; the two receipts below depend on
            // `caixa` and `movimento`, so those come first.
            val caixa = remember(tela) { montagem.caixa(escopoDaTela, tela) }
            val movimento = remember(tela) { montagem.movimentoDoCaixa(escopoDaTela, tela) }
            val treinamento = remember(tela) { montagem.treinamento(escopoDaTela, tela) }
            // The printer choice and phone printing take only the scope, not the screen, yet they
            // are still rebuilt on each screen change.
            val impressora = remember(tela) { montagem.escolhaDaImpressora(escopoDaTela) }
            val celulares = remember(tela) { montagem.impressaoDosCelulares(escopoDaTela) }
            // Collected without a key, so the service problem keeps its state across screen
            // changes.
            val problemaDoServico = montagem.problemaDoServicoDosCelulares.collectAsState()
            // The closing receipt is bound to this cashier instance.
            val doFechamento = remember(tela) { montagem.comprovanteDoFechamento(escopoDaTela, tela, caixa) }
            // The movement receipt is bound to this movement instance.
            val doMovimento = remember(tela) { montagem.comprovanteDoMovimento(escopoDaTela, tela, movimento) }
            TelaDoCaixa(
                montagem,
                tela,
                caixa,
                movimento,
                doFechamento,
                doMovimento,
            ) {
                // Passed as the cashier screen's trailing slot, so the unit panels are composed
                // inside its column.
                telaDaUnidadeConteudo(
                    treinamento,
                    impressora,
                    montagem,
                    tela,
                    celulares,
                    versaoNova,
                    abrirPassoAPasso,
                    problemaDoServico,
                )
            }
        }

        is Tela.Fila -> {
            // The release action runs for a queue request without a ticket, always against the
            // current screen.
            val fila = remember(tela) { montagem.fila(escopoDaTela, tela) }
            TelaDaFila(
                montagem,
                tela,
                fila,
                { escopo, pedido -> montagem.liberacaoSemTicket(escopo, tela, pedido) },
            )
        }

        is Tela.Consulta -> {
            // Lookup and withdrawal request are built per screen value, like the other screens.
            val consulta = remember(tela) { montagem.consulta(escopoDaTela, tela) }
            val pedido = remember(tela) { montagem.pedidoDeRetirada(escopoDaTela, tela) }
            // Abre direto a estadia pedida pela navegação, quando houver uma.
            LaunchedEffect(tela) {
                // Keyed on the screen, so each navigation carrying a stay id opens that stay once;
                // a null id opens nothing.
                tela.estadiaId?.let(consulta::abrirEstadia)
            }
            // `AcoesDaEstadia` takes its actions by position, so this order must match its
            // parameters; reload uses the lookup instance above.
            TelaDeConsulta(
                montagem,
                tela,
                consulta,
                pedido,
                AcoesDaEstadia(
                    { escopo, estadia -> montagem.estorno(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.edicaoDaFormaDePagamento(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.mudanca(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.vistoria(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.reimpressaoDoTicket(escopo, tela, estadia) },
                    { escopo, estadia -> montagem.reciboDaEstadia(escopo, tela, estadia) },
                    { escopo, id -> montagem.correcaoDePlaca(escopo, tela, id) },
                    { escopo, id -> montagem.trocaDeVaga(escopo, tela, id) },
                    { escopo, id -> montagem.servicoDaEstadia(escopo, tela, id) },
                    { escopo, id -> montagem.edicaoDaEntrada(escopo, tela, id) },
                    consulta::recarregar,
                ),
            )
        }

        is Tela.Mapa -> {
            // The map's actions take the stay id only; the screen is captured from this branch.
            val mapa = remember(tela) { montagem.mapa(escopoDaTela, tela) }
            TelaDoMapa(
                montagem,
                tela,
                mapa,
                { escopo, id -> montagem.trocaDeVaga(escopo, tela, id) },
                { escopo, id -> montagem.reimpressaoDoTicket(escopo, tela, id) },
                { escopo, id -> montagem.reciboDaEstadia(escopo, tela, id) },
            )
        }

        is Tela.HistoricoDeSaidas -> {
            // The exit history offers only reprints and receipts.
            val historico = remember(tela) { montagem.historicoDeSaidas(escopoDaTela, tela) }
            TelaDoHistoricoDeSaidas(
                montagem,
                tela,
                historico,
                { escopo, id -> montagem.reimpressaoDoTicket(escopo, tela, id) },
                { escopo, id -> montagem.reciboDaEstadia(escopo, tela, id) },
            )
        }

        is Tela.Impressoes -> {
            // Received prints are listed for the current screen.
            val impressoes = remember(tela) { montagem.impressoesRecebidas(escopoDaTela, tela) }
            TelaDasImpressoes(montagem, tela, impressoes)
        }
    }
}

// Leitura e escrita dos estados delegados usados pelas telas da janela.
private fun tentativaAtual(tentativa: MutableState<Int>): Int { return tentativa . value }

/**
 * Writing the state through this helper recomposes every composable that read it.
 */
private fun definirTentativa(tentativa: MutableState<Int>, valor: Int) { tentativa . value = valor }

/**
 * Null means the vault check is still running.
 */
private fun prontoAtual(pronto: State<Boolean?>): Boolean? { return pronto . value }

/**
 * Root content of the window. A Box stacks the main screen, the environment label, the corner
 * notice and the optional guide in that order, so later ones draw above earlier ones.
 */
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
    // Filling the window lets the label and the corner notice overlay any main screen.
    Box(Modifier.fillMaxSize()) {
        // Uma troca de versão em andamento tem prioridade sobre a configuração.
        val trocando = estadoDaVersaoDe(estadoDaVersao) as? EstadoDaVersaoNova.Trocando
        // The branches are tried in order: swap, then incomplete configuration, then complete; a
        // configuration that is neither shows no main screen.
        when {
            // While a swap is in progress, configuration and vault are not touched.
            trocando != null -> TelaDaTrocaDeVersao(trocando)
            configuracao is ResultadoDaConfiguracao.Incompleta ->
                TelaDeConfiguracaoIncompleta(configuracao.problemas)
            // Operator screens wait for the vault check, and their assembly is built only after it
            // returns true.
            configuracao is ResultadoDaConfiguracao.Completa -> ComOCofrePronto(sistema, segredos) {
                // Remembered inside the ready content, so a single assembly is built per
                // composition of that content, using the build version and the profile folder.
                val operador = remember {
                    MontagemDoOperador(
                        configuracao.configuracao,
                        build.versaoDoApp,
                        segredos,
                        pasta
                    )
                }
                // Only opens the guide; the guide's own callback closes it.
                val abrirPassoAPasso = remember { { definirPassoAPasso(passoAPasso, true) } }
                Operador(operador, versaoNova, abrirPassoAPasso)
            }
        }
        // identifica o ambiente Firebase e a versão do app.
        EtiquetaDoAmbiente(build.valores().getValue(ItemDeConfiguracao.FIREBASE_PROJECT_ID), build.versaoDoApp)

        // The swap action is remembered per channel; the corner notice also opens the guide.
        AvisoDaVersaoNovaNoCanto(estadoDaVersaoDe(estadoDaVersao), remember(versaoNova) { trocarAgoraDe(versaoNova) }, remember { { definirPassoAPasso(passoAPasso, true) } })
        // The guide overlays everything else in the Box until its close callback clears the flag.
        if (passoAPassoAtivo(passoAPasso)) PassoAPassoNoWindows(remember { { definirPassoAPasso(passoAPasso, false) } })
    }
}

/**
 * Reading `.value` during composition subscribes the caller to later version-state changes.
 */
private fun estadoDaVersaoDe(estado: State<EstadoDaVersaoNova>) = estado.value
private fun passoAPassoAtivo(passoAPasso: MutableState<Boolean>): Boolean = passoAPasso.value
/**
 * Writing recomposes the guide, and the flag is shared with the window through `abrirOApp`.
 */
private fun definirPassoAPasso(passoAPasso: MutableState<Boolean>, valor: Boolean) { passoAPasso . value = valor }
private fun marcaAtual(marca: State<MarcaNaTela>): MarcaNaTela { return marca . value }
private fun quarentenaVistaAtiva(quarentenaVista: MutableState<Boolean>): Boolean { return quarentenaVista . value }
private fun definirQuarentenaVista(quarentenaVista: MutableState<Boolean>, valor: Boolean) { quarentenaVista . value = valor }
/**
 * Same read as `estadoDaVersaoDe`, with an explicit return type.
 */
private fun estadoDoOperador(estado: State<EstadoDaVersaoNova>): EstadoDaVersaoNova { return estado . value }
private fun telaAtual(tela: State<Tela>): Tela { return tela . value }
private fun atualizacaoObrigatoria(atualizacao: State<String?>): String? { return atualizacao . value }
/**
 * Null means the phone service reports no problem.
 */
private fun problemaDoServico(problema: State<String?>): String? { return problema . value }
