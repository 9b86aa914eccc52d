/*
 * Renders the sign-in flow as one full-window form that shows only the current step of the session
 * view model. TelaDeEntrada collects the step and uses its type to pick one private composable for
 * each step that needs input, or a plain status line for the resume and signed-in steps. Each step
 * composable fills its fields from the step object and sends every edit to a matching view model
 * mutator. The view model then emits a new step, which recomposes the screen, so the text shown
 * always comes from the view model's state. Submit actions go out the same way, and each input is
 * disabled while the step reports itself busy.
 */
package com.normetra.windows.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.normetra.operador.sessao.EtapaDaEntrada
import com.normetra.operador.sessao.SessaoViewModel
import com.normetra.tema.ComposicaoForaDaCobertura
import com.normetra.tema.PmSpacing
import com.normetra.tema.PmType
import com.normetra.ui.TamanhoDaMarca

/**
 * A tela da entrada, que leva o lugar inteiro. Ela despacha pela etapa do
 * view model e mostra, no espaço em branco, só o que aquela etapa pede. Não
 * há menu, nem barra, nem divisão à esquerda.
 *
 * A coluna é centrada e travada numa largura máxima.
 */
@ComposicaoForaDaCobertura
@Composable
fun TelaDeEntrada(sessao: SessaoViewModel) {
    // The screen subscribes to the view model's step here, and every newly emitted step recomposes
    // the whole form.
    val etapa by sessao.etapa.collectAsState()
    // This is only an upper bound on the form's width. In a window narrower than 440 dp the column
    // shrinks to fit.
    val larguraDoFormulario = 440.dp

    Surface(modifier = Modifier.fillMaxSize()) {
        // Vertical scrolling keeps the lower fields and buttons reachable when the window is
        // shorter than the form. TopCenter centres the narrower column horizontally.
        Box(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopCenter,
        ) {
            // spacedBy adds s4 between every child, so the brand, the divider and each step's
            // fields are spaced the same way.
            Column(
                modifier = Modifier.widthIn(max = larguraDoFormulario).padding(horizontal = PmSpacing.s6, vertical = PmSpacing.s12),
                verticalArrangement = Arrangement.spacedBy(PmSpacing.s4),
                horizontalAlignment = Alignment.Start,
            ) {
                MarcaDaRede(tamanho = TamanhoDaMarca.ENTRADA)

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                // Copying the delegated value into a local lets each branch smart-cast it and read
                // that step's fields, such as atual.rede.nome.
                when (val atual = etapa) {
                    is EtapaDaEntrada.CodigoDaRede -> CodigoDaRede(atual, sessao)
                    is EtapaDaEntrada.Credenciais -> Credenciais(atual, sessao)
                    is EtapaDaEntrada.TrocaDeSenha -> TrocaDeSenha(atual, sessao)
                    is EtapaDaEntrada.Retomando -> Text(
                        "Retomando a sessão",
                        style = PmType.corpo,
                    )
                    is EtapaDaEntrada.CadastroDoPin -> CadastroDoPin(atual, sessao)
                    is EtapaDaEntrada.PinSemInternet -> PinSemInternet(atual, sessao)
                    is EtapaDaEntrada.Autenticado -> Text(
                        "Entrando na ${atual.rede.nome}",
                        style = PmType.corpo,
                    )
                }
            }
        }
    }
}

/**
 * Both the keyboard confirm and the button call continuar, so either one submits the code.
 */
@ComposicaoForaDaCobertura
@Composable
private fun CodigoDaRede(etapa: EtapaDaEntrada.CodigoDaRede, sessao: SessaoViewModel) {
    Text(
        "Código da rede",
        style = PmType.titulo2,
    )

    // The field is disabled while the step is busy, so the code cannot change while a submission
    // is running. Any error for the step is shown under this field.
    Campo(
        "Código da rede",
        etapa.codigo,
        aoMudar = sessao::mudarCodigo,
        erro = etapa.erro,
        aoConfirmar = sessao::continuar,
        habilitado = !etapa.ocupado,
    )

    BotaoPrimario(
        texto = "Continuar",
        aoTocar = sessao::continuar,
        ocupado = etapa.ocupado,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun Credenciais(etapa: EtapaDaEntrada.Credenciais, sessao: SessaoViewModel) {
    // The e-mail field gets no erro, so a sign-in error for the pair appears only under the
    // password field. Confirming in either field calls entrar.
    Campo(
        "E-mail",
        etapa.email,
        aoMudar = sessao::mudarEmail,
        aoConfirmar = sessao::entrar,
        habilitado = !etapa.ocupado,
    )

    Campo(
        rotulo = "Senha",
        valor = etapa.senha,
        aoMudar = sessao::mudarSenha,
        oculto = true,
        erro = etapa.erro,
        aoConfirmar = sessao::entrar,
        habilitado = !etapa.ocupado,
    )

    BotaoPrimario("Entrar", aoTocar = sessao::entrar, ocupado = etapa.ocupado)

    // A troca de rede volta à etapa do código.
    BotaoTerciario(
        texto = "Trocar de rede",
        aoTocar = sessao::voltarParaOCodigo,
        habilitado = !etapa.ocupado,
    )
}

/**
 * O primeiro acesso só pede a senha nova, digitada duas vezes.
 */
@ComposicaoForaDaCobertura
@Composable
private fun TrocaDeSenha(etapa: EtapaDaEntrada.TrocaDeSenha, sessao: SessaoViewModel) {
    Text(
        "Primeiro acesso",
        style = PmType.titulo2,
    )

    Text(
        text = "Crie a sua senha para continuar.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = PmType.corpo,
    )

    // This field passes no aoConfirmar, so it uses Campo's default. Only the confirmation field
    // and the button call trocarSenha.
    Campo(
        rotulo = "Senha nova",
        valor = etapa.senhaNova,
        aoMudar = sessao::mudarSenhaNova,
        oculto = true,
        habilitado = !etapa.ocupado,
    )

    Campo(
        rotulo = "Confirmar a senha nova",
        valor = etapa.confirmacao,
        aoMudar = sessao::mudarConfirmacao,
        oculto = true,
        erro = etapa.erro,
        aoConfirmar = sessao::trocarSenha,
        habilitado = !etapa.ocupado,
    )

    BotaoPrimario(
        texto = "Salvar senha e entrar",
        aoTocar = sessao::trocarSenha,
        ocupado = etapa.ocupado,
    )
}

@ComposicaoForaDaCobertura
@Composable
private fun CadastroDoPin(etapa: EtapaDaEntrada.CadastroDoPin, sessao: SessaoViewModel) {
    Text(
        "PIN deste computador",
        style = PmType.titulo2,
    )

    // The screen only states the six-digit rule. Nothing here checks the length of the PIN.
    Text(
        text = "Crie um PIN de 6 dígitos para entrar quando estiver sem internet.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = PmType.corpo,
    )

    // mudarPin is the same mutator used by PinSemInternet, so one view model method updates the
    // PIN for both steps.
    Campo(
        rotulo = "PIN",
        valor = etapa.pin,
        aoMudar = sessao::mudarPin,
        oculto = true,
        habilitado = !etapa.ocupado,
    )

    Campo(
        rotulo = "Confirmar o PIN",
        valor = etapa.confirmacao,
        aoMudar = sessao::mudarConfirmacaoDoPin,
        oculto = true,
        erro = etapa.erro,
        aoConfirmar = sessao::cadastrarPin,
        habilitado = !etapa.ocupado,
    )

    BotaoPrimario(
        texto = "Salvar PIN e entrar",
        aoTocar = sessao::cadastrarPin,
        ocupado = etapa.ocupado,
    )

    // The exit button is disabled while busy, like the fields, so it cannot interrupt a running
    // registration.
    BotaoTerciario(texto = "Sair", aoTocar = sessao::sairDoCadastroDoPin, habilitado = !etapa.ocupado)
}

@ComposicaoForaDaCobertura
@Composable
private fun PinSemInternet(etapa: EtapaDaEntrada.PinSemInternet, sessao: SessaoViewModel) {
    Text(
        text = "Sem internet. Entre com o seu PIN.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = PmType.corpo,
    )

    // The offline step has a single PIN field, and both confirming in it and the button call
    // entrarComPin.
    Campo(
        rotulo = "PIN",
        valor = etapa.pin,
        aoMudar = sessao::mudarPin,
        oculto = true,
        erro = etapa.erro,
        aoConfirmar = sessao::entrarComPin,
        habilitado = !etapa.ocupado,
    )

    BotaoPrimario(
        texto = "Entrar",
        aoTocar = sessao::entrarComPin,
        ocupado = etapa.ocupado,
    )

    // This lets the user leave the offline path through tentarComInternet. It is disabled while a
    // PIN sign-in is running.
    BotaoTerciario(
        texto = "Tentar com internet",
        aoTocar = sessao::tentarComInternet,
        habilitado = !etapa.ocupado,
    )
}
