/*
 * Tests the signed parking QR. QR.montar signs CamposQR with an Ed25519 seed into a URL, and
 * QR.decodificar parses that URL back. `verificar` checks the signature against a public key, and
 * QR.remontar rebuilds the URL from a stored signature. ConferenciaDoQR adds a key lookup per
 * unit. Every failure is an ErroQR, whose `tipo` the `tipo` helper returns.
 */
package com.normetra.ticket

import com.normetra.cripto.Cripto
import com.normetra.operador.consulta.ConferenciaDoQR
import com.normetra.operador.consulta.QRConferido
import com.normetra.operador.leitura.motivoDoErroDoQR
import kotlin.io.encoding.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking

private val SEMENTE = ByteArray(32) { it.toByte() }
private val CAMPOS = CamposQR(
    estadiaId = Uuid.parse("0190f0c0-0000-7000-8000-0000000000aa"),
    unidadeId = Uuid.parse("0190f0c0-0000-7000-8000-0000000000bb"),
    entradaEmMs = 1_709_557_200_000,
    tabelaPrecoVersaoId = Uuid.parse("0190f0c0-0000-7000-8000-0000000000cc"),
    aparelhoCodigo = "PC01",
)
/**
 * URL-safe Base64 with no padding, so tests can decode the payload segment, alter it and re-encode
 * it.
 */
private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)

private fun tipo(bloco: () -> Unit) = assertFailsWith<ErroQR> { bloco() }.tipo

class QRTest {

    @Test
    fun `o QR assinado na entrada e lido e conferido na saida`() {
        val url = QR.montar("rede-centro", CAMPOS, SEMENTE)
        val lido = QR.decodificar(url)
        assertEquals("rede-centro", lido.slug)
        assertEquals(CAMPOS, lido.campos)
        // Passing means no exception was thrown.
        lido.verificar(Cripto.chavePublicaEd25519(SEMENTE))
        // A assinatura guardada na estadia remonta a mesma URL.
        assertEquals(url, QR.remontar("rede-centro", CAMPOS, QR.assinatura("rede-centro", CAMPOS, SEMENTE)))
    }

    @Test
    fun `assinatura de outra chave, de outro estacionamento ou dados mexidos nao conferem`() {
        val url = QR.montar("rede-centro", CAMPOS, SEMENTE)
        val chave = Cripto.chavePublicaEd25519(SEMENTE)
        val outraChave = Cripto.chavePublicaEd25519(ByteArray(32) { 7 })
        assertEquals(TipoErroQR.ASSINATURA, tipo { QR.decodificar(url).verificar(outraChave) })
        // Changing only the slug in the path breaks the signature, so the slug is part of what is
        // signed.
        val deOutro = url.replace("/t/rede-centro/", "/t/rede-bairro/")
        assertEquals(TipoErroQR.ASSINATURA, tipo { QR.decodificar(deOutro).verificar(chave) })
        // The last path segment holds the payload and the signature, separated by ".".
        val (dados, assinatura) = url.substringAfterLast('/').split(".")
        // One payload byte is changed, so the data no longer matches the signature.
        val mexidos = base64Url.decode(dados).also { it[40] = (it[40] + 1).toByte() }
        val adulterada = url.replace(dados, base64Url.encode(mexidos))
        assertEquals(TipoErroQR.ASSINATURA, tipo { QR.decodificar(adulterada).verificar(chave) })
        // A truncated signature is refused as a format error before any check.
        assertEquals(TipoErroQR.FORMATO, tipo { QR.remontar("rede-centro", CAMPOS, assinatura.dropLast(4)) })
    }

    @Test
    fun `na saida, o QR de um aparelho sem chave guardada ou com chave que nao decodifica e recusado`() = runBlocking {
        val url = QR.montar("rede-centro", CAMPOS, SEMENTE)
        val unidade = CAMPOS.unidadeId.toString()
        // The public key in the encoded form that the lookup returns.
        val chave = QR.codificarChave(Cripto.chavePublicaEd25519(SEMENTE))
        assertIs<QRConferido.Valido>(ConferenciaDoQR("rede-centro", unidade) { _, _ -> chave }.conferir(url))
        val recusado = QRConferido.Recusado(motivoDoErroDoQR(ErroQR(TipoErroQR.ASSINATURA)))
        // A missing key and a key that cannot be decoded both give the same refusal as a bad
        // signature.
        for (guardada in listOf(null, "curta")) {
            assertEquals(recusado, ConferenciaDoQR("rede-centro", unidade) { _, _ -> guardada }.conferir(url))
        }
    }

    @Test
    fun `formato, versao e payload fora do layout sao recusados`() {
        val url = QR.montar("rede-centro", CAMPOS, SEMENTE)
        val (dados, assinatura) = url.substringAfterLast('/').split(".")
        // The first payload byte is the layout version, and a different value is refused as
        // VERSAO.
        val versao2 = base64Url.decode(dados).also { it[0] = 2 }
        assertEquals(TipoErroQR.VERSAO, tipo { QR.decodificar(url.replace(dados, base64Url.encode(versao2))) })
        // A payload cut short is refused as PAYLOAD.
        val curto = base64Url.decode(dados).copyOf(58)
        assertEquals(TipoErroQR.PAYLOAD, tipo { QR.decodificar(url.replace(dados, base64Url.encode(curto))) })
        assertEquals(TipoErroQR.FORMATO, tipo { QR.decodificar(url.replace("https://estaciona.example", "https://outro.example")) })
        assertEquals(TipoErroQR.FORMATO, tipo { QR.decodificar("$url/") })
        // A padding character in the signature is refused as a format error.
        assertEquals(TipoErroQR.FORMATO, tipo { QR.decodificar(url.replace(assinatura, assinatura + "=")) })
        // The slug "Rede_Centro", with capitals and an underscore, is refused at build time.
        assertEquals(TipoErroQR.FORMATO, tipo { QR.montar("Rede_Centro", CAMPOS, SEMENTE) })
        // A device code that is too long, or empty, does not fit the payload layout.
        assertEquals(TipoErroQR.PAYLOAD, tipo { QR.montar("rede-centro", CAMPOS.copy(aparelhoCodigo = "PC00001"), SEMENTE) })
        assertEquals(TipoErroQR.PAYLOAD, tipo { QR.montar("rede-centro", CAMPOS.copy(aparelhoCodigo = ""), SEMENTE) })
    }
}
