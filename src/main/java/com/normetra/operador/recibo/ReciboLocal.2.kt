package com.normetra.operador.recibo

import com.normetra.calculo.lerDinheiro
import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.Timestamptz
import com.normetra.operador.servico.QuantidadeDoServico
import com.normetra.ticket.ServicoDoRecibo
import kotlin.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Valores dos status em que a estadia já teve baixa, vindos de [StatusDaEstadia]. */
internal val STATUS_COM_BAIXA: List<String> = StatusDaEstadia.COM_BAIXA.map(StatusDaEstadia::valor)

/**
 * Lê um instante vindo do SQLite.
 *
 * Um texto que [Timestamptz.ler] não reconhece lança [IllegalArgumentException].
 */
internal fun instante(texto: String): Instant =
  Timestamptz.ler(texto) ?: throw IllegalArgumentException("instante fora do formato: $texto")

/**
 * Lê um `ServicoDoRecibo` de um item do `detalhamento`.
 *
 * Um campo ausente ou uma quantidade fora do formato lança [IllegalArgumentException].
 */
fun servicoDoRecibo(linha: JsonObject): ServicoDoRecibo {
  val quantidade = campo(linha, "quantidade")
  val nome = campo(linha, "nome")
  val milesimos =
    (QuantidadeDoServico.ler(quantidade) ?: throw IllegalArgumentException("quantidade fora do formato: $quantidade")).milesimos
  val valor = lerDinheiro(campo(linha, "valor"))
  return ServicoDoRecibo(nome, milesimos, valor)
}

/**
 * Os serviços cobrados numa estadia, de um `detalhamento` do SQLite.
 *
 * **Vazio** quando não há `detalhamento`; das linhas do detalhamento, só as de serviço entram.
 */
internal fun servicos(detalhamento: String?): List<ServicoDoRecibo> =
  if (detalhamento == null) emptyList()
  else
    Json.parseToJsonElement(detalhamento).jsonArray.map(JsonElement::jsonObject).filter {
      // Only items whose "linha" is the JSON string "servico" pass; an item with no "linha", or
      // with a number or other value there, is dropped without error.
      it["linha"] == JsonPrimitive(LINHA_DO_SERVICO)
    }.map(::servicoDoRecibo)

/**
 * A JSON null gives its content "null" rather than this error; an object or array makes
 * jsonPrimitive throw IllegalArgumentException.
 */
private fun campo(linha: JsonObject, nome: String): String =
  linha[nome]?.jsonPrimitive?.content ?: throw IllegalArgumentException("serviço sem $nome")

private const val LINHA_DO_SERVICO = "servico"

/**
 * LEFT JOIN keeps a stay with no vehicle row; marca, modelo and cor then come back null.
 */
private const val SQL_DA_ESTADIA =
  """
    SELECT e.unidade_id, e.status, e.numero_ticket, e.placa, e.entrada_em, e.saida_em, e.treinamento, e.recibo_nome, e.recibo_documento,
           v.marca, v.modelo, v.cor
    FROM estadias e
    LEFT JOIN veiculos v ON v.id = e.veiculo_id
    WHERE e.id = ?
"""

private const val SQL_DA_UNIDADE =
  """
    SELECT nome, fuso_horario, razao_social, cnpj, telefone, logradouro, numero, complemento, bairro, cidade, uf, cep
    FROM unidades WHERE id = ?
"""

// Entre as cobranças pagas ou isentas da estadia, a calculada mais recentemente.
private const val SQL_DA_COBRANCA =
  """
    SELECT id, valor_bruto, valor_descontos, valor_total, detalhamento FROM cobrancas
    WHERE estadia_id = ? AND origem = 'estadia' AND status IN ('paga', 'isenta')
    ORDER BY calculada_em DESC, id DESC LIMIT 1
"""

/**
 * Only approved payments count; ordering by id after pago_em keeps payments with the same time in
 * a fixed order.
 */
private const val SQL_DOS_PAGAMENTOS =
  "SELECT meio, valor FROM pagamentos WHERE cobranca_id = ? AND status = 'aprovado' ORDER BY pago_em, id"

/**
 * Both tomador fields are written together, replacing any earlier values.
 */
private const val SQL_DO_TOMADOR =
  "UPDATE estadias SET recibo_nome = ?, recibo_documento = ? WHERE id = ?"

/**
 * SQLite has no boolean type, so true is stored as the integer 1.
 */
private const val VERDADEIRO = 1L

private const val ERRO_AO_GRAVAR =
  "Não foi possível gravar o nome e o CPF ou CNPJ no aparelho. Tente de novo."
