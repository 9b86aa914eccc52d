package com.normetra.operador.pagamento

const val VEIO_DA_MAQUININHA = "Este pagamento veio da maquininha e não pode ter a forma editada."

const val VEIO_DE_PAGAMENTO_ONLINE =
    "Este pagamento veio de um pagamento online e não pode ter a forma editada."

const val SEM_PERMISSAO_NO_PAGAMENTO = "Seu papel nesta unidade não permite editar este pagamento."

const val PAGAMENTO_COM_ESTORNO =
    "Este pagamento tem estorno: a forma de pagamento não pode ser editada."

/**
 * The 2 matches the limit checked in trocar.
 */
const val SEM_EDICOES_DO_MEIO = "Esta forma de pagamento já foi editada 2 vezes."

const val DINHEIRO_SEM_CAIXA = "Este pagamento não tem caixa: não pode ir para dinheiro."

private const val MESMO_MEIO = "O pagamento já está nesta forma de pagamento."

private const val INFORME_O_NSU = "Informe o NSU do comprovante do cartão."
private const val ESCOLHA_O_MEIO = "Escolha a nova forma de pagamento."
private const val PAGAMENTO_SUMIU = "Este pagamento não está mais no aparelho."

/**
 * One text covers every reason, because trocar returns NAO_EDITAVEL for all of them.
 */
private const val NAO_EDITAVEL =
    "Este pagamento não pode mais ter a forma editada: veio da maquininha, não está " +
        "aprovado ou tem estorno."

private const val ERRO_AO_GRAVAR = "Não foi possível gravar no aparelho. Tente de novo."
