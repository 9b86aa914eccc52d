@file:OptIn(ExperimentalEncodingApi::class, ExperimentalUuidApi::class)

package com.normetra.ticket

import com.normetra.cripto.Cripto
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

//  O payload do QR
//
//  URL única que abre a página direto no navegador do motorista.
//
//      https://{DOMINIO}/t/{slug}/{payload_base64url}.{assinatura_base64url}
//
//      slug      [a-z0-9-]{2,41}   identifica o estacionamento
//      payload   versão e cinco campos, de 59 a 64 bytes
//      assinatura  64 bytes (Ed25519)
//
//  O QR não carrega nome de condomínio, endereço nem placa.
// ---------------------------------------------------------------------------

object QR {
    /** Domínio da URL do QR. */
    const val DOMINIO = "estaciona.example"

    /** Versão inicial do layout do payload. */
    const val VERSAO_1: Byte = 1

    private const val PREFIXO = "https://$DOMINIO/t/"

    /**
     * From 2 to 41 characters, starting with a letter or digit. A NUL byte can never appear, which
     * mensagem relies on.
     */
    private val SLUG = Regex("^[a-z0-9][a-z0-9-]{1,40}$")
    private val BASE64URL_CARACTERES = Regex("^[A-Za-z0-9_-]+$")

    /**
     * Monta a URL do QR.
     *
     * @param semente semente Ed25519 da chave privada que assina o QR.
     * @throws ErroQR quando o slug ou o código do aparelho não cabem no formato.
     */
    fun montar(slug: String, campos: CamposQR, semente: ByteArray): String {
        val dados = dadosConferidos(slug, campos)
        // The signed message includes the slug, so a payload signed for one lot does not verify
        // under another slug.
        return "$PREFIXO$slug/${base64Url.encode(dados)}.${assinatura(slug, dados, semente)}"
    }

    /**
     * A assinatura, em base64url, que entra na URL do QR.
     *
     * @throws ErroQR quando o slug ou o código do aparelho não cabem no formato.
     */
    fun assinatura(slug: String, campos: CamposQR, semente: ByteArray): String =
        assinatura(slug, dadosConferidos(slug, campos), semente)

    /**
     * Remonta a URL a partir dos campos e de uma assinatura já pronta em base64url.
     *
     * @throws ErroQR quando o slug ou o código do aparelho não cabem no formato, ou quando a
     *    assinatura não decodifica para os 64 bytes de Ed25519
     */
    fun remontar(slug: String, campos: CamposQR, assinatura: String): String {
        val dados = dadosConferidos(slug, campos)
        // Only the length is checked here; the signature itself is not verified.
        if (decodificarBase64Url(assinatura).size != 64) throw ErroQR(TipoErroQR.FORMATO)
        return "$PREFIXO$slug/${base64Url.encode(dados)}.$assinatura"
    }

    /** Assinatura Ed25519 sobre bytes já conferidos, em base64url. */
    private fun assinatura(slug: String, dados: ByteArray, semente: ByteArray): String =
        base64Url.encode(Cripto.assinarEd25519(semente, mensagem(slug, dados)))

    private fun dadosConferidos(slug: String, campos: CamposQR): ByteArray {
        if (!SLUG.matches(slug)) throw ErroQR(TipoErroQR.FORMATO)
        // Length is counted in UTF-8 bytes, not characters, because it is written as a single byte
        // and bounds the payload size.
        val tamanho = campos.aparelhoCodigo.encodeToByteArray().size
        if (tamanho !in 1..6) throw ErroQR(TipoErroQR.PAYLOAD)
        return serializar(campos)
    }

    /**
     * Lê uma URL de QR.
     *
     * A assinatura não é conferida aqui; confira com [QRLido.verificar].
     *
     * @throws ErroQR quando a URL não tem o formato do QR, ou a versão ou o payload não conferem.
     */
    fun decodificar(url: String): QRLido {
        if (!url.startsWith(PREFIXO)) throw ErroQR(TipoErroQR.FORMATO)
        val resto = url.removePrefix(PREFIXO).split("/")
        // Exactly one slash must follow the slug. A trailing or extra slash gives more than two
        // pieces and is rejected.
        val slug = resto.takeIf { it.size == 2 && SLUG.matches(it[0]) }?.get(0)
            ?: throw ErroQR(TipoErroQR.FORMATO)

        val partes = resto[1].split(".")
        // As duas partes são opacas: payload e assinatura.
        if (partes.size != 2) throw ErroQR(TipoErroQR.FORMATO)

        val dados = decodificarBase64Url(partes[0])
        val assinatura = decodificarBase64Url(partes[1])
        if (assinatura.size != 64) throw ErroQR(TipoErroQR.FORMATO)
        if (dados[0] != VERSAO_1) throw ErroQR(TipoErroQR.VERSAO)

        return QRLido(slug, dados, assinatura, desserializar(dados))
    }

    fun codificarChave(chave: ByteArray): String = base64Url.encode(chave)

    /** Decodifica uma chave de 32 bytes em base64url ou, na falta, em base64 comum. */
    fun decodificarChave(texto: String): ByteArray {
        // Any failure of the strict base64url read, including characters such as + or /, falls
        // back to standard base64. The 32-byte length is checked on either result.
        val chave = runCatching { decodificarBase64Url(texto) }.getOrElse { decodificarBase64Comum(texto) }
        if (chave.size != 32) throw ErroQR(TipoErroQR.FORMATO)
        return chave
    }

    private fun decodificarBase64Comum(texto: String): ByteArray =
        runCatching { Base64.Default.decode(texto) }.getOrElse { throw ErroQR(TipoErroQR.FORMATO) }

    // O byte nulo separa o slug dos dados sem ambiguidade (o slug nunca o contém).
    internal fun mensagem(slug: String, dados: ByteArray): ByteArray = slug.encodeToByteArray() + byteArrayOf(0) + dados

    /** Decodifica base64url estrito, sem padding; rejeita o alfabeto comum e qualquer "=". */
    internal fun decodificarBase64Url(texto: String): ByteArray {
        // The regex rejects +, / and = before decoding, so standard-alphabet or padded input never
        // reaches the decoder.
        if (!BASE64URL_CARACTERES.matches(texto)) throw ErroQR(TipoErroQR.FORMATO)
        return runCatching { base64Url.decode(texto) }.getOrElse { throw ErroQR(TipoErroQR.FORMATO) }
    }

    // ---------------------------------------------------------------------------
    //  Layout do payload
    // ---------------------------------------------------------------------------

    private fun serializar(c: CamposQR): ByteArray {
        val nivel0 =
            byteArrayOf(VERSAO_1) +
                c.estadiaId.toByteArray() +
                c.unidadeId.toByteArray() +
                longParaBytes(c.entradaEmMs) +
                c.tabelaPrecoVersaoId.toByteArray() +
                byteArrayOf(c.aparelhoCodigo.encodeToByteArray().size.toByte())
        return nivel0 + c.aparelhoCodigo.encodeToByteArray()
    }

    private fun desserializar(dados: ByteArray): CamposQR {
        // The version byte, two UUIDs, the 8-byte entry time, another UUID and the length byte
        // take 58 bytes, so a 1 to 6 byte code makes 59 to 64. A length byte above 127 reads as
        // negative and is rejected.
        if (dados.size < INICIO_CODIGO) throw ErroQR(TipoErroQR.PAYLOAD)
        val tamanhoCodigo = dados[POSICAO_TAMANHO_CODIGO].toInt()
        if (tamanhoCodigo !in 1..TAMANHO_MAXIMO_CODIGO || dados.size != INICIO_CODIGO + tamanhoCodigo) {
            throw ErroQR(TipoErroQR.PAYLOAD)
        }
        return CamposQR(
            estadiaId = Uuid.fromByteArray(dados.copyOfRange(INICIO_ESTADIA, INICIO_UNIDADE)),
            unidadeId = Uuid.fromByteArray(dados.copyOfRange(INICIO_UNIDADE, INICIO_ENTRADA)),
            entradaEmMs = bytesParaLong(dados.copyOfRange(INICIO_ENTRADA, INICIO_TABELA)),
            tabelaPrecoVersaoId = Uuid.fromByteArray(dados.copyOfRange(INICIO_TABELA, POSICAO_TAMANHO_CODIGO)),
            aparelhoCodigo = dados.copyOfRange(INICIO_CODIGO, dados.size).decodeToString(),
        )
    }

    // A versão ocupa o primeiro byte, então todos os campos andam uma posição à frente.

    private const val TAMANHO_UUID = 16

    private const val TAMANHO_MAXIMO_CODIGO = 6

    private const val INICIO_ESTADIA = 1

    private const val INICIO_UNIDADE = 17

    private const val INICIO_ENTRADA = 33

    private const val INICIO_TABELA = 41

    private const val POSICAO_TAMANHO_CODIGO = 57

    private const val INICIO_CODIGO = 58

    private const val TAMANHO_ASSINATURA = 64

    private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

    private const val TAMANHO_CHAVE = 32

    private const val BITS_POR_BYTE = 8

    private const val BYTES_LONG = 8

    // Long em 8 bytes, big-endian.
    private fun longParaBytes(valor: Long): ByteArray = ByteArray(8) { (valor shr (8 * (7 - it))).toByte() }

    /**
     * Masking with 0xFF stops sign extension of negative bytes. This reverses longParaBytes, so
     * eight bytes ending in 01 2C read as 300.
     */
    private fun bytesParaLong(bytes: ByteArray): Long = bytes.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
}
