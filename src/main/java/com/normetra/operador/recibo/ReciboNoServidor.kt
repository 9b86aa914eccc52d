/*
 * Fetches a stay's receipt from the server and turns its JSON into DadosDoRecibo, and sends the
 * receipt's taker (name and document) back with a PUT. Both calls go through chamar, which turns a
 * network failure or a missing login into SemResposta carrying the text shown to the operator. Any
 * status other than 200 is turned into a notice through ERROS_DA_LEITURA or ERROS_DA_GRAVACAO,
 * falling back to MensagensDaEntrada.doErro for unknown codes. The JSON is read by lido, whose
 * helpers throw IllegalArgumentException on anything outside the expected shape, and buscar
 * reports that as an unreadable receipt.
 */
package com.normetra.operador.recibo

import com.normetra.calculo.lerDinheiro
import com.normetra.dados.Timestamptz
import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado
import com.normetra.ticket.CobrancaDoRecibo
import com.normetra.ticket.ConteudoDoRecibo
import com.normetra.ticket.EstadiaDoRecibo
import com.normetra.ticket.PagamentoDoRecibo
import com.normetra.ticket.TomadorDoRecibo
import com.normetra.ticket.UnidadeDoRecibo
import com.normetra.ticket.descricaoDoVeiculo
import java.io.IOException
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Busca no servidor o recibo de uma estadia e grava o tomador dele.
 *
 * Não há modo offline aqui: sem conexão, o operador recebe o motivo.
 */
class ReciboNoServidor(
    private val api: ClienteDaApi,
    private val unidadeId: String,
) {

    /** A chamada não teve resposta; [texto] é o motivo mostrado ao operador. */
    private class SemResposta(val texto: String) : Exception(texto)

    /** Traz o recibo montado pelo servidor, ou o motivo de não tê-lo. */
    suspend fun buscar(estadiaId: String): BuscaDoRecibo {
        /**
         * SemResposta never leaves this class: here it becomes Indisponivel with the same text.
         */
        val resposta = try {
            chamar("Sem internet: o recibo desta estadia precisa da conexão para ser montado.") {
                api.get(caminho(estadiaId))
            }
        } catch (e: SemResposta) {
            return BuscaDoRecibo.Indisponivel(e.texto)
        }
        /**
         * The error code is looked up first in the read-specific map, so "recibo_indisponivel"
         * gets its own notice while unknown codes use the generic session messages.
         */
        if (resposta.status != 200) {
            return BuscaDoRecibo.Indisponivel(
                ERROS_DA_LEITURA[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro),
            )
        }
        /**
         * kotlinx SerializationException extends IllegalArgumentException, so malformed JSON, a
         * non-object root and every shape check in lido all end up in this one catch.
         */
        return try {
            val json = Json.parseToJsonElement(resposta.corpo).jsonObject
            BuscaDoRecibo.Achado(lido(estadiaId, json))
        } catch (e: IllegalArgumentException) {
            BuscaDoRecibo.Indisponivel("Não foi possível ler o recibo desta estadia.")
        }
    }

    /**
     * Grava o tomador e devolve o motivo quando não gravou.
     *
     * Null é o único sucesso.
     */
    suspend fun gravarTomador(estadiaId: String, tomador: TomadorDoRecibo): String? {
        // Both fields are sent even when null, in which case they go out as JSON null.
        val corpo = buildJsonObject {
            put("nome", tomador.nome)
            put("documento", tomador.documento)
        }
        val resposta = try {
            chamar("Sem internet: o nome e o CPF ou CNPJ desta estadia só são gravados com conexão.") {
                // Adding a String to the path list appends one segment, giving
                // v1/unidades/{unidadeId}/estadias/{estadiaId}/recibo/tomador.
                api.put(caminho(estadiaId) + "tomador", corpo)
            }
        } catch (e: SemResposta) {
            return e.texto
        }
        // Only 200 counts as saved; any other status returns a message, so callers can treat any
        // non-null result as failure.
        if (resposta.status == 200) return null
        return ERROS_DA_GRAVACAO[resposta.erro] ?: MensagensDaEntrada.doErro(resposta.erro)
    }

    /**
     * The path is a list of segments; unidadeId is fixed per instance, so one instance serves only
     * one unit.
     */
    private fun caminho(estadiaId: String): List<String> =
        listOf("v1", "unidades", unidadeId, "estadias", estadiaId, "recibo")

    /**
     * Only IOException and SemUsuarioLogado are converted; any other exception from the call
     * reaches the caller of buscar or gravarTomador.
     */
    private suspend fun chamar(
        semInternet: String,
        chamada: suspend () -> RespostaDaApi,
    ): RespostaDaApi = try {
        chamada()
    } catch (e: IOException) {
        // Falha de rede: a resposta não veio.
        throw SemResposta(semInternet)
    } catch (e: SemUsuarioLogado) {
        throw SemResposta("Sessão encerrada. Entre de novo.")
    }

    /**
     * Every listed top-level key must be present; rede, unidade, estadia, cobranca and tomador
     * must be objects, or objeto throws.
     */
    private fun lido(estadiaId: String, json: JsonObject): DadosDoRecibo {
        val unidade = json.objeto("unidade")
        val estadia = json.objeto("estadia")
        val cobranca = json.objeto("cobranca")
        val tomador = json.objeto("tomador")
        // Unlike objeto, a missing, null or non-object veiculo is tolerated and just leaves the
        // vehicle description null.
        val veiculo = estadia["veiculo"] as? JsonObject
        val rede = json.objeto("rede").texto("nome")

        val dados = UnidadeDoRecibo(
            nome = unidade.texto("nome"),
            fusoHorario = unidade.texto("fuso_horario"),
            razaoSocial = unidade.opcional("razao_social"),
            cnpj = unidade.opcional("cnpj"),
            telefone = unidade.opcional("telefone"),
            logradouro = unidade.opcional("logradouro"),
            numero = unidade.opcional("numero"),
            complemento = unidade.opcional("complemento"),
            bairro = unidade.opcional("bairro"),
            cidade = unidade.opcional("cidade"),
            uf = unidade.opcional("uf"),
            cep = unidade.opcional("cep"),
        )
        val dadosDaEstadia = EstadiaDoRecibo(
            numeroTicket = estadia.opcional("numero_ticket"),
            placa = estadia.opcional("placa"),
            veiculo = veiculo?.let {
                // Each of marca, modelo and cor must still be present as a key inside veiculo,
                // though any may be null.
                descricaoDoVeiculo(
                    it.opcional("marca"),
                    it.opcional("modelo"),
                    it.opcional("cor"),
                )
            },
            entradaEm = estadia.texto("entrada_em").instante(),
            saidaEm = estadia.opcional("saida_em")?.instante(),
            treinamento = estadia.texto("treinamento") == "true",
        )
        val dadosDaCobranca = CobrancaDoRecibo(
            valorBruto = lerDinheiro(cobranca.texto("valor_bruto")),
            valorDescontos = lerDinheiro(cobranca.texto("valor_descontos")),
            valorTotal = lerDinheiro(cobranca.texto("valor_total")),
            servicos = cobranca.lista("servicos").map { servicoDoRecibo(it) },
        )
        // Each payment needs a non-null meio and valor; an empty array gives an empty list.
        val pagamentos = json.lista("pagamentos").map {
            PagamentoDoRecibo(meio = it.texto("meio"), valor = lerDinheiro(it.texto("valor")))
        }
        val conteudo = ConteudoDoRecibo(
            rede = rede,
            unidade = dados,
            estadia = dadosDaEstadia,
            cobranca = dadosDaCobranca,
            pagamentos = pagamentos,
            qr = json.texto("qr"),
        )
        val documento = TomadorDoRecibo(
            nome = tomador.opcional("nome"),
            documento = tomador.opcional("documento"),
        )
        return DadosDoRecibo(
            estadiaId = estadiaId,
            estadiaNoAparelho = false,
            conteudo = conteudo,
            tomador = documento,
        )
    }

    /**
     * A timestamp Timestamptz cannot read becomes IllegalArgumentException, so it is reported like
     * any other shape error.
     */
    private fun String.instante(): Instant =
        Timestamptz.ler(this) ?: throw IllegalArgumentException("instante fora do formato: $this")

    /**
     * A missing key is an error even for fields read through opcional.
     */
    private fun JsonObject.campo(nome: String): JsonElement =
        this[nome] ?: throw IllegalArgumentException("sem o campo $nome")

    private fun JsonObject.objeto(nome: String): JsonObject = campo(nome).jsonObject

    /**
     * Every array element must be a JSON object, otherwise jsonObject throws.
     */
    private fun JsonObject.lista(nome: String): List<JsonObject> =
        campo(nome).jsonArray.map { it.jsonObject }

    /** Campo obrigatório que veio nulo não é "vazio": é resposta fora do combinado. */
    private fun JsonObject.texto(nome: String): String =
        opcional(nome) ?: throw IllegalArgumentException("campo $nome nulo")

    /**
     * Only JSON null yields null; an absent key throws in campo, and an object or array throws in
     * jsonPrimitive.
     */
    private fun JsonObject.opcional(nome: String): String? =
        campo(nome).jsonPrimitive.contentOrNull
}

private const val HTTP_OK = 200

const val SEM_INTERNET = "Sem internet: o recibo desta estadia precisa da conexão para ser montado."

private const val SEM_INTERNET_PARA_GRAVAR =
    "Sem internet: o nome e o CPF ou CNPJ desta estadia só são gravados com conexão."

private const val ILEGIVEL = "Não foi possível ler o recibo desta estadia."

/**
 * Shared by both maps so reading and saving show the same text for an unknown stay.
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
