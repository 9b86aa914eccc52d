package com.normetra.windows

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.window.Window
import androidx.compose.runtime.CompositionLocalProvider
import com.normetra.tema.NormetraTheme
import com.normetra.windows.cifra.SegredosDoPerfil
import com.normetra.windows.configuracao.ConfiguracaoDoBuild
import com.normetra.windows.instancia.CanalDaJanela
import com.normetra.windows.instancia.InstanciaUnica
import com.normetra.windows.ui.LocaisDasTelas
import com.normetra.windows.ui.AlertaDoBancoGuardado
import com.normetra.windows.versao.CanalDeVersoes
import com.normetra.windows.versao.EstadoDaVersaoNova
import java.nio.file.Path
import javax.swing.SwingUtilities

@MontagemForaDaCobertura
private fun abrirOApp(sistema: String, pasta: Path, canal: CanalDaJanela) {
    val segredos = SegredosDoPerfil(sistema, pasta)
    val build = ConfiguracaoDoBuild.doRecurso()
    val configuracao = build.configuracao()
    val versaoNova = versaoNovaDoBuild(sistema, build, pasta)
    // Começa a procurar versão nova já na partida.
    versaoNova.abrir()
    application {
        val versaoNovaDaTela by versaoNova.estado.collectAsState()
        var passoAPassoVisita by remember { mutableStateOf(false) }
        // Acompanha a versão nova enquanto o app está aberto.
        LaunchedEffect(Unit) { verificarVersao(versaoNova) }
        // Keyed on Unit, both effects start once and are cancelled only when the application
        // composition ends.
        LaunchedEffect(Unit) { acompanharVersao(versaoNova) }
        // Quando a troca de versão começa, o app fecha.
        (versaoNovaDaTela as? EstadoDaVersaoNova.Trocando)?.let { trocando ->
            LaunchedEffect(trocando) { exitApplication() }
        }
        val fecharApp = ::exitApplication

        Window(
            onCloseRequest = fecharApp,
            state = rememberWindowState(size = DpSize(1366.dp, 860.dp)),
            title = "Normetra",
            icon = painterResource("icone/normetra.png")
        ) {
            // Liga o canal que abre a janela: um segundo arranque manda um recado e
            // este mesmo processo traz a janela dona à frente, em vez de abrir outra.
            DisposableEffect(Unit) {
                val escuta = InstanciaUnica.ouvirPedidosDaJanela(sistema, canal) {
                    // Window calls go through invokeLater so they run on the Swing event dispatch
                    // thread, whichever thread delivers the request.
                    SwingUtilities.invokeLater { trazerParaFrente(window) }
                }
                // Closing the listener when the window leaves composition stops later requests
                // from reaching a window that is gone.
                onDispose { escuta.close() }
            }
            NormetraTheme {
                telaPrincipal(
                    configuracao = configuracao,
                    sistema = sistema,
                    segredos = segredos,
                    build = build,
                    versaoNova = versaoNova,
                    estadoDaVersao = versaoNovaDaTela,
                    pasta = pasta,
                    abrirPassoAPasso = { passoAPassoVisita = true }
                )
            }
        }
    }
}

@MontagemForaDaCobertura
@Composable
private fun Operador(
    montagem: MontagemDoOperador,
    versaoNova: CanalDeVersoes,
    abrirPassoAPasso: () -> Unit
) {
    // A marca do operador vale para todas as telas e dá as cores do tema.
    val marca by montagem.marca.collectAsState()
    // Held with remember, so the flag resets only if Operador leaves composition and comes back.
    var quarentenaVista by remember { mutableStateOf(false) }

    CompositionLocalProvider(LocaisDasTelas.marca provides marca) {
        NormetraTheme(marca.cores) {
            TelasDoOperador(montagem, versaoNova, abrirPassoAPasso)
            // Se algum banco foi posto em quarentena e o aviso ainda não foi visto,
            // ele aparece sobre as telas.
            val banco = montagem.quarentena?.takeIf { !quarentenaVista }
            if (banco != null) {
                AlertaDoBancoGuardado(
                    banco,
                    { quarentenaVista = true }
                )
            }
        }
    }
}
