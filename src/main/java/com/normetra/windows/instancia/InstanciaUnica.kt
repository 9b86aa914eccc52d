package com.normetra.windows.instancia

import com.normetra.windows.perfil.PastaDoPerfil

/**
 * Garante que o computador tenha no máximo uma instância do operador aberta,
 * escolhendo a trava e o meio de trazer a janela conforme o sistema.
 */
object InstanciaUnica {
    /**
     * Pede a trava. Com outra instância aberta, traz a janela dela para a frente
     * ou, se não conseguir, avisa; nos demais casos abre o aplicativo.
     */
    fun abrir(
        trava: TravaDaMaquina,
        janela: JanelaAberta,
        avisar: () -> Unit,
        abrirApp: () -> Unit,
    ) {
        when (trava.pedir()) {
            // If the other window cannot be brought forward, only a warning is shown. This launch
            // never opens a second app.
            RespostaDaTrava.COM_OUTRA_INSTANCIA -> if (!janela.trazerParaFrente()) avisar()
            // Sem como verificar, abre mesmo assim.
            RespostaDaTrava.OBTIDA, RespostaDaTrava.INDISPONIVEL -> abrirApp()
        }
    }

    /**
     * Windows uses the mutex, and every other system uses the file lock. The choice depends only
     * on the system name.
     */
    fun travaDoSistema(
        nomeDoSistema: String,
        doWindows: TravaDaMaquina,
        emArquivo: TravaDaMaquina,
    ): TravaDaMaquina =
        if (PastaDoPerfil.ehWindows(nomeDoSistema)) doWindows else emArquivo

    /** No Windows a janela é achada pela API; nos demais sistemas, pelo canal. */
    fun janelaDoSistema(
        nomeDoSistema: String,
        doWindows: JanelaAberta,
        canal: JanelaAberta,
    ): JanelaAberta =
        if (PastaDoPerfil.ehWindows(nomeDoSistema)) doWindows else canal

    /**
     * No Windows não há escuta, e o fechável devolvido não faz nada; nos demais
     * sistemas o canal ouve os pedidos do segundo lançamento.
     */
    fun ouvirPedidosDaJanela(
        nomeDoSistema: String,
        canal: CanalDaJanela,
        aoPedir: () -> Unit,
    ): AutoCloseable =
        if (PastaDoPerfil.ehWindows(nomeDoSistema)) AutoCloseable { } else canal.ouvir(aoPedir)

    /**
     * FindWindow compares the whole title, so this must match the frame's title exactly.
     */
    const val TITULO_DA_JANELA = "Normetra"

    /**
     * Traduz o resultado de `CreateMutex`. "Já existe" e "acesso negado" indicam
     * que outra instância tem o mutex; fora isso, vale ter ou não recebido o handle.
     */
    fun respostaDoMutex(criouHandle: Boolean, ultimoErro: Int): RespostaDaTrava =
        when {
            // The error is checked before the handle. For an existing mutex, CreateMutex still
            // returns a handle along with error 183. Judging by the handle alone, (true, 183)
            // would wrongly read as OBTIDA. With 5, no handle comes back, but the mutex exists
            // anyway.
            ultimoErro == ERRO_JA_EXISTE || ultimoErro == ERRO_ACESSO_NEGADO ->
                RespostaDaTrava.COM_OUTRA_INSTANCIA
            criouHandle -> RespostaDaTrava.OBTIDA
            else -> RespostaDaTrava.INDISPONIVEL
        }

    // Códigos de `GetLastError`: ERROR_ACCESS_DENIED e ERROR_ALREADY_EXISTS.
    private const val ERRO_ACESSO_NEGADO = 5
    private const val ERRO_JA_EXISTE = 183
}
