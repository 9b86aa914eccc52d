/*
 * Checks that DocumentoEmJson.deJson turns documents within limits into DocumentoGenerico, and
 * returns null for malformed input or any document that breaks a limit or a type rule.
 */
package com.normetra.ticket

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * `descricao` and `versao` are inserted as raw JSON, so tests can pass wrong types such as a
 * string or a fraction as the version.
 */
private fun doc(blocos: String, descricao: String = "\"x\"", versao: String = "1") =
    """{"versao":$versao,"descricao":$descricao,"blocos":[$blocos]}"""

private const val TEXTO = """{"tipo":"texto","texto":"oi"}"""

class DocumentoEmJsonTest {

    @Test
    fun `le o documento do servidor dentro dos limites`() {
        assertEquals(DocumentoGenerico("x", listOf(BlocoDoTicket.Texto("oi"))), DocumentoEmJson.deJson(doc(TEXTO)))
        // Versão nova é aceita; tipo desconhecido com texto vira texto, sem nada é ignorado.
        val desconhecidos = """{"tipo":"novo","texto":"a"},{"tipo":"novo","rotulo":"r","valor":"v"},{"tipo":"novo"}"""
        assertEquals(
            listOf(BlocoDoTicket.Texto("a"), BlocoDoTicket.Campo("r", "v")),
            DocumentoEmJson.deJson(doc(desconhecidos, versao = "3"))!!.blocos,
        )
        // Exactly 200 blocks and a 200-character description are still accepted.
        val limites = doc(List(200) { TEXTO }.joinToString(","), descricao = "\"${"d".repeat(200)}\"")
        assertEquals(200, DocumentoEmJson.deJson(limites)!!.blocos.size)
        val semFaixa = """{"tipo":"titulo","texto":"T","sem_faixa":true}"""
        // A true `sem_faixa` wraps the parsed block in SemFaixa.
        assertEquals(listOf(BlocoDoTicket.SemFaixa(BlocoDoTicket.Titulo("T"))), DocumentoEmJson.deJson(doc(semFaixa))!!.blocos)
    }

    @Test
    fun `documento fora dos limites ou mal formado da nulo`() {
        // Each case breaks one rule: the version is 0, a string or a fraction; the description is
        // blank or 201 characters; there are no blocks or 201 blocks; the only block is empty; a
        // text has 2001 characters or is not a string; a block has no type; sem_faixa is a string;
        // a block has empty parts or lines; a table row is short; or the input is not an object at
        // all.
        val invalidos = listOf(
            doc(TEXTO, versao = "0"),
            doc(TEXTO, versao = "\"1\""),
            doc(TEXTO, versao = "1.5"),
            doc(TEXTO, descricao = "\" \""),
            doc(TEXTO, descricao = "\"${"d".repeat(201)}\""),
            doc(""),
            doc(List(201) { TEXTO }.joinToString(",")),
            doc("""{"tipo":"novo"}"""),
            doc("""{"tipo":"texto","texto":"${"a".repeat(2001)}"}"""),
            doc("""{"tipo":"texto","texto":1}"""),
            doc("""{"texto":"sem tipo"}"""),
            doc("""{"tipo":"titulo","texto":"T","sem_faixa":"true"}"""),
            doc("""{"tipo":"partes","partes":[]}"""),
            doc("""{"tipo":"faixa_do_qr","conteudo":"q","linhas":[]}"""),
            doc("""{"tipo":"tabela","colunas":[{"titulo":"A"},{"titulo":"B"}],"linhas":[["1"]]}"""),
            "[]",
            "{",
        )
        // The first 120 characters of the input serve as the failure message, identifying which
        // case failed.
        invalidos.forEach { assertNull(DocumentoEmJson.deJson(it), it.take(120)) }
        // O limite de 32 KiB é em bytes: 20 textos de 900 "ç" passam de 32 KiB com só 18 mil caracteres.
        val grande = doc(List(20) { """{"tipo":"texto","texto":"${"ç".repeat(900)}"}""" }.joinToString(","))
        // Each "ç" takes two UTF-8 bytes, so the size check counts bytes and not characters.
        assertNull(DocumentoEmJson.deJson(grande))
    }
}
