package com.normetra.operador.recibo

private const val HTTP_OK = 200

/**
 * Public text for when there is no connection: the receipt comes from the server, so it cannot be
 * put together offline.
 */
const val SEM_INTERNET = "Sem internet: o recibo desta estadia precisa da conexão para ser montado."

private const val SEM_INTERNET_PARA_GRAVAR =
    "Sem internet: o nome e o CPF ou CNPJ desta estadia só são gravados com conexão."

private const val ILEGIVEL = "Não foi possível ler o recibo desta estadia."

/**
 * Both maps below share this text, so a stay the server doesn't know reads the same whether it was
 * being read or saved.
 */
private const val ESTADIA_DESCONHECIDA = "Esta estadia não foi encontrada no servidor."

/** A leitura do recibo no servidor: das mensagens que ela manda, as que viram aviso. */
internal val ERROS_DA_LEITURA: Map<String, String> = mapOf(
    "sem_permissao" to "Seu papel nesta unidade não permite ver o recibo desta estadia.",
    "estadia_desconhecida" to ESTADIA_DESCONHECIDA,
    "recibo_indisponivel" to "Esta estadia não tem pagamento registrado para emitir recibo.",
)

/** A gravação do cliente no servidor: das mensagens dela, as que viram aviso. */
internal val ERROS_DA_GRAVACAO: Map<String, String> = mapOf(
    "sem_permissao" to "Seu papel nesta unidade não permite gravar o nome e o CPF ou CNPJ do recibo.",
    "rede_somente_leitura" to
        "Rede em modo somente leitura: o nome e o CPF ou CNPJ do recibo não podem ser gravados.",
    "estadia_desconhecida" to ESTADIA_DESCONHECIDA,
    "recibo_indisponivel" to "Esta estadia não tem pagamento registrado para emitir recibo.",
    "nome_invalido" to "O nome precisa ter de 2 a 120 caracteres.",
    "documento_invalido" to "CPF ou CNPJ inválido. Confira os números.",
)
