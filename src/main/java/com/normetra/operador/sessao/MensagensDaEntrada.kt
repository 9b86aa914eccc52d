/*
 * Maps the outcomes of the network lookup, login, user check, password change and PIN steps to the
 * Portuguese sentences shown on the sign-in screens. Each function is a when over one result type,
 * and most fall back to a generic retry sentence for cases without their own text. Server error
 * codes go through doErro, which doEu and daTroca both reuse for refusals. The constants hold
 * fixed sentences, some shared by several functions.
 */
package com.normetra.operador.sessao

import com.normetra.auth.PinOffline
import com.normetra.auth.ProblemaDoPin
import com.normetra.auth.ResultadoDaRede
import com.normetra.auth.ResultadoDaTroca
import com.normetra.auth.ResultadoDoEu
import com.normetra.auth.ResultadoDoLogin

/**
 * As mensagens da porta de entrada que o operador lê.
 */
object MensagensDaEntrada {
    /**
     * Only the failure branch of the network lookup reaches here; the generic Falha case shows the
     * HTTP status so different server failures can be told apart.
     */
    fun daRede(resultado: ResultadoDaRede.Falhou): String =
        when (resultado) {
            ResultadoDaRede.Desconhecida -> "Rede não encontrada. Confira o código."
            ResultadoDaRede.Indisponivel -> "Esta rede ainda não está pronta para acesso."
            ResultadoDaRede.SemConexao -> "Sem conexão com a internet. Tente de novo."
            is ResultadoDaRede.Falha -> "Não foi possível falar com o servidor (HTTP ${resultado.status})."
        }

    /**
     * Any login result not listed, Entrou included, gets the generic sentence.
     */
    fun doLogin(resultado: ResultadoDoLogin): String =
        when (resultado) {
            ResultadoDoLogin.CredenciaisInvalidas -> "E-mail ou senha incorretos."
            ResultadoDoLogin.MuitasTentativas -> "Muitas tentativas. Aguarde alguns minutos e tente de novo."
            ResultadoDoLogin.SemConexao -> "Sem conexão com a internet. Tente de novo."
            else -> "Não foi possível entrar. Tente de novo."
        }

    /**
     * An Ok result still reaches here when the user's next step is neither entering nor changing
     * the password, as in conferirUsuario, so Ok maps to the no-access sentence.
     */
    fun doEu(resultado: ResultadoDoEu): String =
        when (resultado) {
            is ResultadoDoEu.Ok -> SEM_ACESSO
            ResultadoDoEu.SemUsuario -> SESSAO_ENCERRADA
            ResultadoDoEu.SemConexao -> SEM_CONEXAO
            is ResultadoDoEu.Recusado -> doErro(resultado.erro)
        }

    /**
     * SessaoViewModel handles Trocada, SemUsuario and PrimeiroAcessoConcluido before calling this,
     * so apart from a server refusal the remaining results are shown as a connection problem.
     */
    fun daTroca(resultado: ResultadoDaTroca): String =
        when (resultado) {
            is ResultadoDaTroca.Recusada -> doErro(resultado.erro)
            else -> SEM_CONEXAO
        }

    /** Traduz o código de erro do servidor na frase que o operador lê. */
    fun doErro(codigo: String?): String =
        when (codigo) {
            "troca_de_senha_obrigatoria" -> "Troque a senha provisória antes de continuar."
            "usuario_bloqueado" -> "Usuário bloqueado. Fale com o gestor da rede."
            "rede_bloqueada" -> "Rede bloqueada. Fale com a Vagatec."
            "usuario_desconhecido" -> "Usuário não cadastrado nesta rede."
            "rede_desconhecida" -> REDE_DESCONHECIDA
            "rede_indisponivel" -> REDE_INDISPONIVEL
            "rede_somente_leitura" -> "Rede em modo somente leitura. Fale com o gestor."
            "senha_curta" -> "A senha nova é curta demais."
            "token_invalido" -> "Sessão recusada. Entre de novo."
            "app_desatualizado" -> APP_DESATUALIZADO
            else -> "Não foi possível concluir. Tente de novo."
        }

    fun doCadastroDoPin(problema: ProblemaDoPin): String =
        when (problema) {
            ProblemaDoPin.FORMATO -> "O PIN tem 6 números."
            ProblemaDoPin.CONFIRMACAO_DIFERENTE -> "Os PINs não conferem."
        }

    /**
     * Picks singular or plural: 1 gives "Resta 1 tentativa", while 3 gives "Restam 3 tentativas";
     * any other count, 0 included, uses the plural form.
     */
    fun doPinErrado(restantes: Int): String =
        if (restantes == 1) "PIN incorreto. Resta 1 tentativa." else "PIN incorreto. Restam $restantes tentativas."

    /** O que a tela mostra quando a entrada sem internet não destrava. */
    fun semInternet(recusa: SituacaoSemInternet.Recusa): String =
        when (recusa) {
            SituacaoSemInternet.Recusa.SEM_PIN ->
                "Sem internet. Para entrar sem internet, entre uma vez com internet neste aparelho, " +
                    "cadastre o PIN e escolha a unidade."
            // The hours come from PinOffline.PRAZO_PADRAO truncated to whole hours, so the
            // sentence follows that constant when it changes.
            SituacaoSemInternet.Recusa.VENCIDO ->
                "Sem internet, e o acesso com PIN venceu: ele vale ${PinOffline.PRAZO_PADRAO.inWholeHours} h " +
                    "desde o último login com internet neste aparelho. Conecte o aparelho à internet para entrar."
            SituacaoSemInternet.Recusa.BLOQUEADO ->
                "PIN bloqueado depois de 5 tentativas erradas. Conecte o aparelho à internet e entre com " +
                    "e-mail e senha."
        }

    /**
     * Public sentences usable by callers outside this object; the private ones below are reached
     * only through the functions above.
     */
    const val CODIGO_VAZIO = "Informe o código da rede."

    const val CREDENCIAIS_VAZIAS = "Informe e-mail e senha."

    const val SENHA_NOVA_VAZIA = "Informe a senha nova."

    const val SENHAS_DIFERENTES = "As senhas não conferem."

    const val SENHA_JA_TROCADA = "A senha já foi trocada. Entre com a senha nova."

    const val SESSAO_ENCERRADA = "Sessão encerrada. Entre de novo."

    const val PIN_INCOMPLETO = "Digite os 6 dígitos do PIN."

    const val APP_DESATUALIZADO = "Atualize o app para continuar."

    private const val SEM_ACESSO = "Usuário sem acesso a esta rede. Fale com o gestor."

    private const val SEM_CONEXAO = "Sem conexão com a internet. Tente de novo."

    private const val REDE_DESCONHECIDA = "Rede não encontrada. Confira o código."

    private const val REDE_INDISPONIVEL = "Esta rede ainda não está pronta para acesso."
}
