package com.normetra.operador.sessao

import com.normetra.auth.ApiDaSessao
import com.normetra.auth.Autenticacao
import com.normetra.auth.PinOffline
import com.normetra.auth.ProximoPasso
import com.normetra.auth.RedeParaLogin
import com.normetra.auth.ResultadoDaRede
import com.normetra.auth.ResultadoDaTroca
import com.normetra.auth.ResultadoDoEu
import com.normetra.auth.ResultadoDoLogin
import com.normetra.auth.encerraASessao
import com.normetra.auth.semResposta
import com.normetra.operador.aparelho.AparelhoPronto
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.estado.quandoFor
import java.io.IOException
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow


/** A chave em que o slug da rede é guardado. */
private const val CHAVE_SLUG = "rede_slug"

/**
 * Conduz a entrada do aplicativo: o código da rede, e-mail e senha, a troca de senha, o cadastro do
 * PIN e a entrada sem internet.
 */
class SessaoViewModel(
    private val escopo: CoroutineScope,
    private val api: ApiDaSessao,
    private val autenticacao: Autenticacao,
    /** Guarda o slug da rede para retomar na próxima abertura. */
    private val preferencias: Preferencias,
    private val semInternet: AcessoSemInternet,
    /** Chamado quando a entrada pelo PIN sem internet é liberada. */
    private val aoEntrarSemInternet: (SessaoAutenticada, AparelhoPronto) -> Unit,
    /** Chamado quando a entrada com internet termina. */
    private val aoAutenticar: (SessaoAutenticada) -> Unit,
) {

    private val estado = MutableStateFlow(etapaInicial())
    val etapa: StateFlow<EtapaDaEntrada> = estado.asStateFlow()

    /**
     * This must stay below `estado`, because it reads the step that `etapaInicial` chose during
     * construction.
     */
    init {
        // Com uma rede guardada, retoma a sessão sem pedir o código.
        (estado.value as? EtapaDaEntrada.Retomando)?.let { retomada ->
            escopo.launch { retomar(retomada.slug) }
        }
    }

    /**
     * Encerra a sessão: apaga o acesso sem internet, sai da autenticação e volta para e-mail e senha
     * na mesma rede, ou para o código da rede quando não há rede autenticada.
     */
    suspend fun encerrar() {
        // The network is read before anything changes state. Only an authenticated step carries
        // it, so any other step falls back to the saved code.
        val rede = (estado.value as? EtapaDaEntrada.Autenticado)?.rede
        semInternet.apagar()
        autenticacao.sair()
        estado.value = if (rede != null) {
            EtapaDaEntrada.Credenciais(rede = rede)
        } else {
            EtapaDaEntrada.CodigoDaRede(codigo = slugGuardado())
        }
    }

    /** Desiste da troca de senha e volta para e-mail e senha. */
    fun sair() = naEtapaLivre(EtapaDaEntrada.TrocaDeSenha::class) {
        // Marking the step busy makes repeat taps do nothing until the coroutine replaces the
        // step.
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch {
            autenticacao.sair()
            estado.value = EtapaDaEntrada.Credenciais(rede = it.rede, email = it.email)
        }
    }

    fun mudarCodigo(codigo: String) = naEtapa(EtapaDaEntrada.CodigoDaRede::class) {
        estado.value = it.copy(codigo = codigo, erro = null)
    }

    fun continuar() = naEtapaLivre(EtapaDaEntrada.CodigoDaRede::class) {
        // The code is normalized before lookup and saving, e.g. " Centro " becomes "centro".
        val slug = it.codigo.trim().lowercase()
        if (slug.isEmpty()) {
            estado.value = it.copy(erro = "Informe o código da rede.")
            return@naEtapaLivre
        }
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch {
            val entrada = depoisDoLoginDaRede(it, slug, api.loginDaRede(slug))
            estado.value = entrada
        }
    }

    /** Volta para o código da rede. */
    fun voltarParaOCodigo() = naEtapaLivre(EtapaDaEntrada.Credenciais::class) {
        estado.value = EtapaDaEntrada.CodigoDaRede(codigo = it.rede.slug)
    }

    fun mudarEmail(email: String) = naEtapa(EtapaDaEntrada.Credenciais::class) {
        estado.value = it.copy(email = email, erro = null)
    }

    fun mudarSenha(senha: String) = naEtapa(EtapaDaEntrada.Credenciais::class) {
        estado.value = it.copy(senha = senha, erro = null)
    }

    fun entrar() = naEtapaLivre(EtapaDaEntrada.Credenciais::class) {
        // The e-mail is trimmed but the password is not, so spaces in a password are kept.
        val email = it.email.trim()
        if (email.isEmpty() || it.senha.isEmpty()) {
            estado.value = it.copy(erro = "Informe e-mail e senha.")
            return@naEtapaLivre
        }
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch {
            val resultado = autenticacao.entrar(it.rede.tenantId, email, it.senha)
            if (resultado == ResultadoDoLogin.Entrou) {
                conferirUsuario(it.rede, email)
            } else {
                // Copying the pre-launch snapshot clears the busy flag along with showing the
                // error.
                estado.value = it.copy(erro = MensagensDaEntrada.doLogin(resultado))
            }
        }
    }

    fun mudarSenhaNova(senha: String) = naEtapa(EtapaDaEntrada.TrocaDeSenha::class) {
        estado.value = it.copy(senhaNova = senha, erro = null)
    }

    fun mudarConfirmacao(senha: String) = naEtapa(EtapaDaEntrada.TrocaDeSenha::class) {
        estado.value = it.copy(confirmacao = senha, erro = null)
    }

    fun trocarSenha() = naEtapaLivre(EtapaDaEntrada.TrocaDeSenha::class) {
        val problema = when {
            it.senhaNova.isEmpty() -> "Informe a senha nova."
            // The empty check comes first, so an empty pair reports a missing password rather than
            // a mismatch.
            it.senhaNova != it.confirmacao -> "As senhas não conferem."
            else -> null
        }
        if (problema != null) {
            estado.value = it.copy(erro = problema)
            return@naEtapaLivre
        }
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch { depoisDaTroca(it, api.trocarSenha(it.senhaNova)) }
    }

    /** Mantém só os dígitos do texto, até seis. */
    private fun soDigitos(texto: String): String = texto.filter { c -> c in '0'..'9' }
        .take(6)

    /**
     * At most one of the two PIN steps is current, so at most one of these blocks runs.
     */
    fun mudarPin(pin: String) {
        naEtapaLivre(EtapaDaEntrada.CadastroDoPin::class) {
            estado.value = it.copy(pin = soDigitos(pin), erro = null)
        }
        naEtapaLivre(EtapaDaEntrada.PinSemInternet::class) {
            estado.value = it.copy(pin = soDigitos(pin), erro = null)
        }
    }

    /**
     * PIN edits use the free-step guard, so typing is ignored while a check or registration is
     * running.
     */
    fun mudarConfirmacaoDoPin(pin: String) = naEtapaLivre(EtapaDaEntrada.CadastroDoPin::class) {
        estado.value = it.copy(confirmacao = soDigitos(pin), erro = null)
    }

    /** Cadastra o PIN do acesso sem internet e entra. */
    fun cadastrarPin() = naEtapaLivre(EtapaDaEntrada.CadastroDoPin::class) {
        val problema = PinOffline.problemaDoCadastro(it.pin, it.confirmacao)
        if (problema != null) {
            estado.value = it.copy(erro = MensagensDaEntrada.doCadastroDoPin(problema))
            return@naEtapaLivre
        }
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch {
            // The offline PIN is registered before entering, so the session is usable offline
            // right away.
            val sessao = SessaoAutenticada(it.rede, it.eu)
            semInternet.cadastrar(sessao, it.pin)
            entrar(sessao)
        }
    }

    /** Desiste do PIN, sai da autenticação e volta para e-mail e senha. */
    fun sairDoCadastroDoPin() = naEtapaLivre(EtapaDaEntrada.CadastroDoPin::class) {
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch {
            autenticacao.sair()
            estado.value = EtapaDaEntrada.Credenciais(rede = it.rede)
        }
    }

    /** Confere o PIN do acesso sem internet desta rede. */
    fun entrarComPin() = naEtapaLivre(EtapaDaEntrada.PinSemInternet::class) {
        // `soDigitos` already keeps only digits, so a length of 6 means a complete PIN.
        if (it.pin.length != 6) {
            estado.value = it.copy(erro = "Digite os 6 dígitos do PIN.")
            return@naEtapaLivre
        }
        estado.value = it.copy(ocupado = true, erro = null)
        escopo.launch { depoisDoPin(it, semInternet.verificar(it.rede.slug, it.pin)) }
    }

    /** Tenta o acesso com internet de novo, pela retomada da rede. */
    fun tentarComInternet() = naEtapaLivre(EtapaDaEntrada.PinSemInternet::class) {
        // Leaving the PIN step before launching means a second tap finds no `PinSemInternet` to
        // act on and cannot start a parallel retry.
        estado.value = EtapaDaEntrada.Retomando(it.rede.slug)
        escopo.launch { retomar(it.rede.slug) }
    }

    private fun slugGuardado(): String = preferencias.ler("rede_slug").orEmpty()

    /** Com uma rede guardada, começa retomando; sem ela, pede o código. */
    private fun etapaInicial(): EtapaDaEntrada {
        val slugSalvo = preferencias.ler("rede_slug")
        // Only a missing value leads to the code step; any stored value, of whatever content,
        // starts a resumption.
        return if (slugSalvo != null) {
            EtapaDaEntrada.Retomando(slugSalvo)
        } else {
            EtapaDaEntrada.CodigoDaRede(codigo = "")
        }
    }

    /**
     * Retoma a sessão guardada. Sem resposta da rede, segue para a entrada sem internet; sem login,
     * volta a pedir o código.
     */
    private suspend fun retomar(slug: String) {
        val semLogin = EtapaDaEntrada.CodigoDaRede(codigo = slug)
        // Only an IOException counts as being offline and leads to the PIN path. Any other
        // exception propagates out of the launched coroutine.
        val token = try {
            autenticacao.idToken()
        } catch (e: IOException) {
            entrarSemInternet(slug)
            return
        }
        // A null token means nobody is signed in. The code step is shown prefilled with the saved
        // slug.
        if (token == null) {
            estado.value = semLogin
            return
        }
        when (val rede = api.loginDaRede(slug)) {
            is ResultadoDaRede.Encontrada -> retomarNa(rede.rede)
            is ResultadoDaRede.Falhou -> if (rede.semResposta) {
                entrarSemInternet(slug)
            } else {
                estado.value = semLogin.copy(erro = MensagensDaEntrada.daRede(rede))
            }
        }
    }

    /**
     * Confere o usuário da sessão retomada. Quando a resposta não encerra a sessão, segue para a
     * entrada sem internet.
     */
    private suspend fun retomarNa(rede: RedeParaLogin) {
        val resultado = api.eu()
        val eu = (resultado as? ResultadoDoEu.Ok)?.eu
        // Only an Ok answer whose next step is ENTRAR resumes the session. Every other answer is
        // settled by `encerraASessao`: offline entry when it does not end the session, otherwise a
        // refusal that also deletes the offline access.
        if (eu?.proximoPasso == ProximoPasso.ENTRAR) {
            autenticado(SessaoAutenticada(rede, eu))
            return
        }
        if (!resultado.encerraASessao) {
            entrarSemInternet(rede.slug)
            return
        }
        // A resumed session has no typed e-mail, so the field starts empty. With the default flag,
        // the offline access is also deleted.
        recusar(rede, "", "Sessão encerrada. Entre de novo.")
    }

    /**
     * Com a rede encontrada, guarda o slug e pede e-mail e senha; senão, mostra o erro no código.
     */
    private fun depoisDoLoginDaRede(
        atual: EtapaDaEntrada.CodigoDaRede,
        slug: String,
        resultado: ResultadoDaRede,
    ): EtapaDaEntrada = when (resultado) {
        is ResultadoDaRede.Encontrada -> {
            // The slug is saved only once the network is found, so a mistyped code is never
            // resumed on the next launch. This key must match the one read in `slugGuardado` and
            // `etapaInicial`.
            preferencias.gravar("rede_slug", slug)
            EtapaDaEntrada.Credenciais(rede = resultado.rede)
        }
        is ResultadoDaRede.Falhou -> atual.copy(erro = MensagensDaEntrada.daRede(resultado))
    }

    /** Segue o próximo passo do usuário depois do login. */
    private suspend fun conferirUsuario(rede: RedeParaLogin, email: String) {
        val resultado = api.eu()
        val eu = (resultado as? ResultadoDoEu.Ok)?.eu
        // A failed `eu` call leaves `eu` null and goes to the refusal. The PIN is deleted only
        // when the result ends the session.
        when (eu?.proximoPasso) {
            ProximoPasso.ENTRAR -> autenticado(SessaoAutenticada(rede, eu))
            ProximoPasso.TROCAR_A_SENHA -> estado.value = EtapaDaEntrada.TrocaDeSenha(rede, email)
            else -> recusar(rede, email, MensagensDaEntrada.doEu(resultado), resultado.encerraASessao)
        }
    }

    private suspend fun depoisDaTroca(atual: EtapaDaEntrada.TrocaDeSenha, resultado: ResultadoDaTroca) {
        when (resultado) {
            ResultadoDaTroca.Trocada -> entrarComASenhaNova(atual)
            ResultadoDaTroca.SemUsuario ->
                recusar(atual.rede, atual.email, "Sessão encerrada. Entre de novo.")
            ResultadoDaTroca.PrimeiroAcessoConcluido ->
                recusar(atual.rede, atual.email, "A senha já foi trocada. Entre com a senha nova.")
            else ->
                estado.value = atual.copy(ocupado = false, erro = MensagensDaEntrada.daTroca(resultado))
        }
    }

    private suspend fun entrarComASenhaNova(atual: EtapaDaEntrada.TrocaDeSenha) {
        // Ends the current session before signing in with the new password, so the new login
        // replaces it.
        autenticacao.sair()
        when (val resultado = autenticacao.entrar(atual.rede.tenantId, atual.email, atual.senhaNova)) {
            ResultadoDoLogin.Entrou -> conferirUsuario(atual.rede, atual.email)
            else -> estado.value = EtapaDaEntrada.Credenciais(
                rede = atual.rede,
                email = atual.email,
                erro = MensagensDaEntrada.doLogin(resultado),
            )
        }
    }

    /**
     * Sem rede, pede o PIN quando o acesso sem internet está liberado; senão volta ao código com o
     * motivo da recusa.
     */
    private fun entrarSemInternet(slug: String) {
        estado.value = when (val situacao = semInternet.situacao(slug)) {
            is SituacaoSemInternet.Liberado -> EtapaDaEntrada.PinSemInternet(rede = situacao.sessao.rede)
            is SituacaoSemInternet.Recusa ->
                EtapaDaEntrada.CodigoDaRede(codigo = slug, erro = MensagensDaEntrada.semInternet(situacao))
        }
    }

    private fun depoisDoPin(atual: EtapaDaEntrada.PinSemInternet, resultado: ResultadoDoPinSemInternet) {
        when (resultado) {
            is SituacaoSemInternet.Liberado -> {
                // State is set before the callback, so the callback already sees the authenticated
                // step.
                estado.value = EtapaDaEntrada.Autenticado(rede = resultado.sessao.rede, eu = resultado.sessao.eu)
                aoEntrarSemInternet(resultado.sessao, resultado.aparelho)
            }
            is ResultadoDoPinSemInternet.PinErrado -> estado.value = atual.copy(
                pin = "",
                ocupado = false,
                erro = MensagensDaEntrada.doPinErrado(resultado.tentativasRestantes),
            )
            is SituacaoSemInternet.Recusa -> estado.value =
                EtapaDaEntrada.CodigoDaRede(codigo = atual.rede.slug, erro = MensagensDaEntrada.semInternet(resultado))
        }
    }

    /** Renova o acesso sem internet e entra; quando não renova, pede o cadastro do PIN. */
    private fun autenticado(sessao: SessaoAutenticada) {
        // When renewal fails, a new PIN must be registered before entering.
        if (semInternet.renovar(sessao)) {
            entrar(sessao)
        } else {
            estado.value = EtapaDaEntrada.CadastroDoPin(rede = sessao.rede, eu = sessao.eu)
        }
    }

    private fun entrar(sessao: SessaoAutenticada) {
        estado.value = EtapaDaEntrada.Autenticado(rede = sessao.rede, eu = sessao.eu)
        aoAutenticar(sessao)
    }

    /**
     * Sai da autenticação e volta para e-mail e senha com a mensagem, na mesma rede. Com
     * [apagandoOPin], apaga também o acesso sem internet.
     */
    private suspend fun recusar(
        rede: RedeParaLogin,
        email: String,
        mensagem: String,
        apagandoOPin: Boolean = true,
    ) {
        // Offline access is deleted before signing out, so it never outlives the refusal.
        if (apagandoOPin) semInternet.apagar()
        autenticacao.sair()
        estado.value = EtapaDaEntrada.Credenciais(rede = rede, email = email, erro = mensagem)
    }

    private fun <T : EtapaDaEntrada> naEtapa(tipo: KClass<T>, acao: (T) -> Unit) {
        estado.quandoFor(tipo, acao)
    }

    /** Como [naEtapa], mas só age quando a etapa não está ocupada. */
    private fun <T : EtapaDaEntrada> naEtapaLivre(tipo: KClass<T>, acao: (T) -> Unit) {
        naEtapa(tipo) {
            if (!it.ocupado) {
                acao(it)
            }
        }
    }
}
