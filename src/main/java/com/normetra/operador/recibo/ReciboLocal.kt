package com.normetra.operador.recibo

import com.normetra.auth.RedeParaLogin
import com.normetra.calculo.lerDinheiro
import com.normetra.ticket.CobrancaDoRecibo
import com.normetra.ticket.ConteudoDoRecibo
import com.normetra.ticket.EstadiaDoRecibo
import com.normetra.ticket.PagamentoDoRecibo
import com.normetra.ticket.ReciboImpresso
import com.normetra.ticket.TomadorDoRecibo
import com.normetra.ticket.UnidadeDoRecibo
import com.normetra.ticket.descricaoDoVeiculo
import com.powersync.PowerSyncDatabase
import com.powersync.PowerSyncException
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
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

/**
 * Monta o recibo a partir do que está no banco local (offline).
 *
 * Lê a estadia (para o ticket, a placa, o veículo e o tomador), a unidade (para o cabeçalho) e a cobrança
 * já baixada, com os seus pagamentos aprovados. No fim monta um [ConteudoDoRecibo]. Também grava o nome e o
 * documento digitados de volta na própria estadia, para ficarem salvos no aparelho.
 */
class ReciboLocal(
    private val banco: PowerSyncDatabase,
    // De onde vêm o nome e o slug da rede que aparecem no recibo.
    private val rede: RedeParaLogin,
) {

    /** Lê no banco local o que é preciso para desenhar o recibo. Offline, sem chamar a rede. */
    suspend fun ler(estadiaId: String): ReciboNoAparelho {
        // No row for this id gives Fora. The LEFT JOIN keeps a stay that has no vehicle, and
        // brand, model and colour then come in null. Only a stored 1 marks training, so null or
        // any other value reads as false.
        val estadia = banco.getOptional(
            """
    SELECT e.unidade_id, e.status, e.numero_ticket, e.placa, e.entrada_em, e.saida_em, e.treinamento, e.recibo_nome, e.recibo_documento,
           v.marca, v.modelo, v.cor
    FROM estadias e
    LEFT JOIN veiculos v ON v.id = e.veiculo_id
    WHERE e.id = ?
""",
            listOf(estadiaId),
        ) { c ->
            LinhaDaEstadia(
                unidadeId = c.getString("unidade_id"),
                status = c.getString("status"),
                numeroTicket = c.getStringOptional("numero_ticket"),
                placa = c.getStringOptional("placa"),
                entradaEm = c.getString("entrada_em"),
                saidaEm = c.getStringOptional("saida_em"),
                treinamento = c.getLongOptional("treinamento") == 1L,
                veiculo = descricaoDoVeiculo(
                    marca = c.getStringOptional("marca"),
                    modelo = c.getStringOptional("modelo"),
                    cor = c.getStringOptional("cor"),
                ),
                tomador = TomadorDoRecibo(c.getStringOptional("recibo_nome"), c.getStringOptional("recibo_documento")),
            )
        } ?: return ReciboNoAparelho.Fora

        // A stay whose status is outside STATUS_COM_BAIXA stops here as SemBaixa, before any other
        // query and without the typed taker.
        if (estadia.status !in STATUS_COM_BAIXA) return ReciboNoAparelho.SemBaixa

        // A missing unit gives the same SemCobranca as a missing charge, so the caller cannot tell
        // the two cases apart.
        val unidade = banco.getOptional(
            """
    SELECT nome, fuso_horario, razao_social, cnpj, telefone, logradouro, numero, complemento, bairro, cidade, uf, cep
    FROM unidades WHERE id = ?
""",
            listOf(estadia.unidadeId),
        ) { c ->
            UnidadeDoRecibo(
                nome = c.getString("nome"),
                fusoHorario = c.getString("fuso_horario"),
                razaoSocial = c.getStringOptional("razao_social"),
                cnpj = c.getStringOptional("cnpj"),
                telefone = c.getStringOptional("telefone"),
                logradouro = c.getStringOptional("logradouro"),
                numero = c.getStringOptional("numero"),
                complemento = c.getStringOptional("complemento"),
                bairro = c.getStringOptional("bairro"),
                cidade = c.getStringOptional("cidade"),
                uf = c.getStringOptional("uf"),
                cep = c.getStringOptional("cep"),
            )
        } ?: return ReciboNoAparelho.SemCobranca(estadia.tomador)

        // A cobrança: a mais recente da própria estadia (origem estadia), já paga ou isenta.
        val cobranca = banco.getOptional(
            """
    SELECT id, valor_bruto, valor_descontos, valor_total, detalhamento FROM cobrancas
    WHERE estadia_id = ? AND origem = 'estadia' AND status IN ('paga', 'isenta')
    ORDER BY calculada_em DESC, id DESC LIMIT 1
""",
            listOf(estadiaId),
        ) { c ->
            LinhaDaCobranca(
                id = c.getString("id"),
                valorBruto = c.getString("valor_bruto"),
                valorDescontos = c.getString("valor_descontos"),
                valorTotal = c.getString("valor_total"),
                detalhamento = c.getStringOptional("detalhamento"),
            )
        } ?: return ReciboNoAparelho.SemCobranca(estadia.tomador)

        // Os pagamentos aprovados dessa cobrança (pode haver mais de um), na ordem em que foram pagos.
        val pagamentos = banco.getAll(
            "SELECT meio, valor FROM pagamentos WHERE cobranca_id = ? AND status = 'aprovado' ORDER BY pago_em, id",
            listOf(cobranca.id),
        ) { c -> c.getString("meio") to c.getString("valor") }

        // The catch wraps the whole build, including every payment, so one unreadable payment
        // value drops the entire receipt and not just that line.
        return try {
            // The taker travels beside the content, so the screen gets the saved name and document
            // back even though they are not part of ConteudoDoRecibo.
            ReciboNoAparelho.Completo(
                ConteudoDoRecibo(
                    rede.nome,
                    unidade,
                    EstadiaDoRecibo(
                        numeroTicket = estadia.numeroTicket,
                        placa = estadia.placa,
                        veiculo = estadia.veiculo,
                        entradaEm = instante(estadia.entradaEm),
                        saidaEm = estadia.saidaEm?.let { instante(it) },
                        treinamento = estadia.treinamento,
                    ),
                    CobrancaDoRecibo(
                        valorBruto = lerDinheiro(cobranca.valorBruto),
                        valorDescontos = lerDinheiro(cobranca.valorDescontos),
                        valorTotal = lerDinheiro(cobranca.valorTotal),
                        servicos = servicos(cobranca.detalhamento),
                    ),
                    pagamentos.map { (meio, valor) ->
                        PagamentoDoRecibo(meio = meio, valor = lerDinheiro(valor))
                    },
                    // O endereço da validação usa o slug da rede.
                    ReciboImpresso.urlDeValidacao(rede.slug, estadiaId),
                ),
                estadia.tomador,
            )
        } catch (e: IllegalArgumentException) {
            ReciboNoAparelho.SemCobranca(estadia.tomador) // valor ou horário ilegível: melhor não imprimir.
        }
    }

    /** Grava o nome e o documento digitados na própria estadia, para ficarem salvos no aparelho. */
    suspend fun gravarTomador(estadiaId: String, tomador: TomadorDoRecibo): String? {
        // Returns null on success and a message for the operator on PowerSyncException. Any other
        // exception propagates to the caller.
        return try {
            banco.execute(
                "UPDATE estadias SET recibo_nome = ?, recibo_documento = ? WHERE id = ?",
                listOf(tomador.nome, tomador.documento, estadiaId),
            )
            // An id with no matching stay updates zero rows and still counts as success here.
            null
        } catch (_: PowerSyncException) {
            "Não foi possível gravar o nome e o CPF ou CNPJ no aparelho. Tente de novo."
        }
    }
}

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
