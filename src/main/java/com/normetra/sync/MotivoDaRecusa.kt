/*
 * Lists the recusa codes the server returns, each constant carrying the server's exact text in
 * codigo. Renaming a constant leaves codigo untouched, but editing a codigo string changes the
 * server value the constant stands for.
 */
package com.normetra.sync

/**
 * O motivo de uma recusa, pelo código que o servidor devolve.
 */
enum class MotivoDaRecusa(val codigo: String) {
    PEDIDO_INVALIDO("pedido_invalido"),
    UNIDADE_DESCONHECIDA("unidade_desconhecida"),
    TOKEN_INVALIDO("token_invalido"),
    SEM_PERMISSAO("sem_permissao"),
    DISPOSITIVO_BLOQUEADO("dispositivo_bloqueado"),
    /**
     * The same codigo is also used by MotivoDaRejeicao, which is a separate enum.
     */
    REDE_SOMENTE_LEITURA("rede_somente_leitura"),
    REDE_BLOQUEADA("rede_bloqueada"),
    USUARIO_BLOQUEADO("usuario_bloqueado"),
    TROCA_DE_SENHA_OBRIGATORIA("troca_de_senha_obrigatoria"),
    DISPOSITIVO_DE_OUTRA_UNIDADE("dispositivo_de_outra_unidade"),
    CHAVE_DIFERENTE("chave_diferente"),
    CHAVE_EM_USO("chave_em_uso"),
    APP_DESATUALIZADO("app_desatualizado"),
}
