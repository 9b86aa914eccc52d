/*
 * Constants and message sets used when fetching reports and receipts from the server: the success
 * status, the prefix that marks a cash-register position copy, and the offline, unreadable and
 * refusal texts for each document type.
 */
@file:JvmName("DocumentosDoServidorKt")

package com.normetra.operador.documento

/**
 * Only this status counts as success; any other code, including other 2xx codes, becomes a refusal
 * message.
 */
internal const val HTTP_OK = 200

private const val UNIDADE_DESCONHECIDA = "Esta unidade não foi encontrada no servidor."

/**
 * Checked with startsWith against each copy's description; a single match makes
 * comprovanteDoFechamento report the closing as not yet synced.
 */
internal const val DESCRICAO_DA_POSICAO = "posição do caixa"

internal val DO_RELATORIO =
    TextosDaBusca(
        semInternet = "Sem internet: o relatório do dia precisa da conexão para ser montado.",
        ilegivel = "Não foi possível ler o relatório do dia.",
        erros =
            mapOf(
                "sem_permissao" to "Seu papel nesta unidade não permite imprimir o relatório do dia.",
                "unidade_desconhecida" to UNIDADE_DESCONHECIDA,
            ),
    )

/** Recado para quando o servidor ainda não tem o caixa ou o movimento pedido. */
const val AINDA_SEM_SINCRONIZAR =
    "O comprovante sai quando o caixa sincronizar. Tente de novo em instantes."

/**
 * Unknown-register and unknown-movement codes both map to the sync-pending message rather than the
 * generic error text.
 */
internal val DO_COMPROVANTE =
    TextosDaBusca(
        semInternet = "Sem internet: o comprovante do caixa precisa da conexão para ser montado.",
        ilegivel = "Não foi possível ler o comprovante do caixa.",
        erros =
            mapOf(
                "sem_permissao" to "Seu papel nesta unidade não permite imprimir este comprovante.",
                "unidade_desconhecida" to UNIDADE_DESCONHECIDA,
                "caixa_desconhecido" to AINDA_SEM_SINCRONIZAR,
                "movimento_desconhecido" to AINDA_SEM_SINCRONIZAR,
            ),
    )
