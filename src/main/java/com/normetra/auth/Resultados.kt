package com.normetra.auth

/** Códigos de recusa que encerram a sessão. */
private val RECUSAS_DA_SESSAO = setOf(401, 403)

/** Verdadeiro para toda falha que não seja [ResultadoDaRede.Desconhecida]. */
val ResultadoDaRede.Falhou.semResposta: Boolean
    get() = this != ResultadoDaRede.Desconhecida

/** Se este resultado encerra a sessão local. */
val ResultadoDoEu.encerraASessao: Boolean
    get() = when (this) {
        is ResultadoDoEu.Ok -> true
        is ResultadoDoEu.Recusado -> status in RECUSAS_DA_SESSAO
        ResultadoDoEu.SemUsuario -> true
        // Being offline never ends the local session; only a real answer can.
        ResultadoDoEu.SemConexao -> false
    }
