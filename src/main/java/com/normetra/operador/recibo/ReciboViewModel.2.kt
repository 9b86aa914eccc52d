package com.normetra.operador.recibo

import com.normetra.operador.impressao.ResultadoDaImpressao
import com.normetra.operador.impressao.mensagem

// Campo livre que o operador preenche, ali no caixa: o nome tem de 2 a 120 letras.
private const val MENOR_NOME = 2

private const val MAIOR_NOME = 120

internal val ESPACOS = Regex("\\s+")

const val DOCUMENTO_INVALIDO = "CPF ou CNPJ inválido. Confira os números."

/**
 * This text repeats the 2 and 120 from MENOR_NOME and MAIOR_NOME, so it has to change along with
 * them.
 */
internal const val NOME_INVALIDO = "O nome precisa ter de 2 a 120 caracteres."

private const val SOMENTE_LEITURA =
    "Rede em modo somente leitura: o recibo sai com o nome e o CPF ou CNPJ já gravados."

private const val SEM_PERMISSAO =
    "Seu papel nesta unidade não permite gravar o nome e o CPF ou CNPJ: o recibo sai com os já gravados."

private const val RECIBO_IMPRESSO = "Recibo impresso."

private const val FALHA_NA_IMPRESSAO = "Não foi possível imprimir o recibo. Tente de novo."

private const val RECIBO_NA_FILA =
    "Recibo enviado ao Windows pela internet: sai na impressora dele quando ele receber."

private const val RECIBO_NAO_SAIU_NO_WINDOWS = "O Windows não imprimiu o recibo."

/**
 * A mensagem que vai para o dialogo do recibo depois que ele manda imprimir.
 * Os casos que o recibo nao trata de forma propria caem na mensagem geral da impressao.
 */
val ResultadoDaImpressao.mensagemDoRecibo: String
    get() = when (this) {
        // Only these four outcomes get receipt text; any other falls to the general print message.
        // A null motivo is dropped, leaving the fixed sentence without a trailing space.
        ResultadoDaImpressao.Impresso -> RECIBO_IMPRESSO
        is ResultadoDaImpressao.Falha -> FALHA_NA_IMPRESSAO
        is ResultadoDaImpressao.NaFila -> RECIBO_NA_FILA
        is ResultadoDaImpressao.FalhouNoWindows -> listOfNotNull(
            RECIBO_NAO_SAIU_NO_WINDOWS,
            motivo,
        ).joinToString(" ")
        else -> mensagem
    }
