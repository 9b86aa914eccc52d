package com.normetra.operador.vistoria

import kotlinx.serialization.json.JsonObject

/** O MIME das fotos enviadas. */
private const val JPEG = "image/jpeg"

/** Quantas vezes um envio é tentado antes de desistir. */
private const val MAXIMO_DE_TENTATIVAS = 3

/** O servidor aceitou o pedido. */
private const val HTTP_OK = 200

/** O servidor criou o registro. */
private const val HTTP_CRIADO = 201

/** A URL assinada venceu. */
private const val HTTP_URL_VENCIDA = 403

/** A situação em que o servidor deixou a vistoria. */
private const val EM_ANDAMENTO = "em_andamento"
/**
 * Besides em_andamento, the server can report the vistoria as concluded or incomplete; these
 * strings must match the server's values exactly.
 */
private const val CONCLUIDA = "concluida"
private const val INCOMPLETA = "incompleta"

/** Códigos do contrato com o servidor. */
private const val CONCLUIR = "concluir"
/**
 * Code for a photo the server already holds; like the other contract codes, its text must not
 * change on this side alone.
 */
private const val FOTO_JA_REGISTRADA = "foto_ja_registrada"
/**
 * Code for a vistoria the server has already opened.
 */
private const val VISTORIA_JA_ABERTA = "vistoria_ja_aberta"

/** O servidor não conhece esta estadia. */
private const val ESTADIA_DESCONHECIDA = "estadia_desconhecida"

/** O servidor não conhece esta liberação. */
private const val LIBERACAO_DESCONHECIDA = "liberacao_desconhecida"

/** O servidor recusou a foto. */
private const val FOTO_INVALIDA = "foto_invalida"

/** O aparelho é de outra unidade. */
private const val DE_OUTRA_UNIDADE = "dispositivo_de_outra_unidade"

/** Recusas dos dados enviados. */
private val DADOS_RECUSADOS = setOf(
    "pedido_invalido",
    "momento_invalido",
    "vistoria_invalida",
    "avarias_invalidas",
    "fotos_invalidas",
    FOTO_INVALIDA,
)

/** O que o servidor pede para reenviar. */
internal val REENVIAR = setOf("foto_nao_enviada", "sha256_divergente")

/**
 * Messages for failures that no server code covers: a reply outside the expected format, or no
 * reply at all.
 */
private const val FORA_DO_CONTRATO = "Resposta do servidor fora do formato esperado."
/**
 * Shown when the server cannot be reached.
 */
private const val SEM_INTERNET = "Sem conexão com o servidor."
/**
 * Same text as the DE_OUTRA_UNIDADE entries in both message maps below; keep them equal when
 * editing either.
 */
private const val OUTRA_UNIDADE = "Este aparelho é de outra unidade."

/** O corpo vazio de um pedido. */
internal val SEM_CORPO = JsonObject(emptyMap())

/** As recusas do envio da vistoria. */
internal val RECUSAS_DA_VISTORIA = Recusas(
    fechou = ESTADIA_DESCONHECIDA,
    terminam = DADOS_RECUSADOS + setOf(
        "estadia_fechada",
        DE_OUTRA_UNIDADE,
        "vistoria_desconhecida",
    ),
    naoCauterizam = DADOS_RECUSADOS,
    oQueFoi = "os dados da vistoria",
    mensagens = mapOf(
        "vistoria_indisponivel" to "Vistoria indisponível no servidor agora.",
        ESTADIA_DESCONHECIDA to "O servidor ainda não recebeu esta entrada.",
        "estadia_fechada" to "Esta estadia não está mais no pátio.",
        "sem_permissao" to "Seu papel nesta unidade não permite registrar vistoria.",
        "dispositivo_nao_autorizado" to
            "Este aparelho não está autorizado a enviar vistoria. Entre de novo.",
        DE_OUTRA_UNIDADE to "Este aparelho é de outra unidade.",
        "vistoria_desconhecida" to "O servidor não encontrou esta vistoria.",
    ),
)

/** As recusas do envio das fotos da liberação. */
internal val RECUSAS_DA_LIBERACAO = Recusas(
    fechou = LIBERACAO_DESCONHECIDA,
    terminam = setOf(FOTO_INVALIDA, DE_OUTRA_UNIDADE),
    naoCauterizam = setOf(FOTO_INVALIDA),
    oQueFoi = "a foto da liberação",
    mensagens = mapOf(
        "liberacao_indisponivel" to
            "Fotos da liberação indisponíveis no servidor agora.",
        LIBERACAO_DESCONHECIDA to "O servidor ainda não recebeu esta liberação.",
        "sem_permissao" to
            "Seu papel nesta unidade não permite enviar as fotos da liberação.",
        "dispositivo_nao_autorizado" to
            "Este aparelho não está autorizado a enviar as fotos da liberação. Entre de novo.",
        DE_OUTRA_UNIDADE to "Este aparelho é de outra unidade.",
    ),
)
