package com.normetra.windows.perfil

/**
 * O ambiente de onde este build veio, como ele entra no nome da pasta.
 */
class AmbienteDaPasta private constructor(
    /** Entra no nome da pasta. */
    val sufixo: String,
) {
    companion object {
        fun doProjeto(projectId: String): AmbienteDaPasta =
            if (projectId == PROJETO_DA_PRODUCAO) {
                // Producao fica sem sufixo.
                AmbienteDaPasta("")
            } else {
                // Outro ambiente: o nome dele vai no sufixo; se nao for
                // reconhecido, cai na pasta do ambiente desconhecido.
                val nome = projectId.removePrefix(PREFIXO_DOS_OUTROS)
                // removePrefix returns an id without the prefix unchanged, hence the extra check.
                // "normetra-dev" gives "-dev"; "normetra-" leaves an empty name, so it becomes
                // "-outro".
                val conhecido = projectId.startsWith(PREFIXO_DOS_OUTROS) && NOME_DO_AMBIENTE.matches(nome)
                AmbienteDaPasta(if (conhecido) "-$nome" else SUFIXO_DESCONHECIDO)
            }
    }
}
