package com.normetra.sync

import com.powersync.PowerSyncDatabase
import com.powersync.db.crud.CrudEntry
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** O caminho do upload na API. */
internal val CAMINHO_DO_UPLOAD = listOf("v1", "sync", "upload")

/**
 * These are the standard HTTP status codes 200 OK and 400 Bad Request.
 */
private const val HTTP_OK = 200
private const val HTTP_PEDIDO_INVALIDO = 400
private const val APP_DESATUALIZADO = "app_desatualizado"
private const val RESPOSTA_INVALIDA = "resposta_invalida"

/**
 * Implementação única do [EnvioDaFila]: pega a próxima transação de escritas pendentes, divide
 * em lotes, envia cada um, interpreta os resultados por operação e só então declara a transação
 * entregue ao PowerSync. Se algum passo falha (app desatualizado, status inesperado, resposta
 * ilegível), a falha é registrada e a transação não é concluída. Um lote que o servidor rejeita
 * de vez (400) é descartado junto com o restante da transação por [RegistrosDoUpload.descartar]
 * e [OuvinteDoUpload.loteDescartado] avisa a sincronização.
 */
internal class UploadDaFila(
    private val api: ClienteDaApi,
    private val idDoDispositivo: Uuid,
    private val ouvinte: OuvinteDoUpload,
    private val agora: () -> Instant = Clock.System::now,
) : EnvioDaFila {

    override suspend fun enviar(banco: PowerSyncDatabase) {
        val transacao = banco.getNextCrudTransaction() ?: return
        val registros = RegistrosDoUpload(banco)
        // Checked before any request, so an outdated app sends nothing.
        if (api.desatualizado.value) {
            throw parado(FalhaNoUpload(426, "app_desatualizado"), registros)
        }
        val instancia = InstanciaDaFila(banco).id()
        val lotes = LotesDeUpload.dividir(instancia, transacao.crud)
        val rejeitadas = ArrayList<OperacaoRejeitada>()
        var descartado: UploadDescartado? = null
        for ((i, lote) in lotes.withIndex()) {
            val resposta = api.post(
                caminho = CAMINHO_DO_UPLOAD,
                corpo = lote.corpo,
                cabecalhos = mapOf("X-Normetra-Dispositivo" to idDoDispositivo.toString()),
            )
            if (resposta.status == 400) {
                // Lote recusado de forma permanente: descarta-se tudo o que restava da transação
                // e os lotes seguintes não são enviados.
                val aviso = UploadDescartado(
                    id = LotesDeUpload.idDaOperacao(instancia, transacao.crud.first()),
                    status = resposta.status,
                    erro = resposta.erro,
                    operacoes = lotes.drop(i).flatMap { it.operacoes },
                    em = agora(),
                )
                // Registrado antes de avisar.
                registros.descartar(aviso, instancia)
                descartado = aviso
                break
            }
            // Any status other than 200 or 400 stops the run and keeps the transaction pending.
            if (resposta.status != 200) {
                throw parado(FalhaNoUpload(resposta.status, resposta.erro), registros)
            }
            // A failure here leaves the transaction incomplete, so batches already accepted
            // earlier in this loop are sent again on the next run.
            try {
                rejeitadas += rejeitadasDe(resposta, instancia, lote.operacoes)
            } catch (e: Exception) {
                registros.registrarFalha(FalhaDoEnvio(resposta.status, "resposta_invalida", agora()))
                throw e
            }
        }
        // Listeners run only after every batch is handled; if one throws, complete is never
        // reached.
        descartado?.let { ouvinte.loteDescartado(it) }
        if (rejeitadas.isNotEmpty()) ouvinte.operacoesRejeitadas(rejeitadas)
        // Also reached after a 400 discard, since the discard counts as the transaction being
        // settled.
        registros.encerrarFalha(agora())
        // `null`: sem write checkpoint.
        transacao.complete(null)
    }

    /** Registra a falha e a devolve para ser lançada. */
    private suspend fun parado(falha: FalhaNoUpload, registros: RegistrosDoUpload): FalhaNoUpload {
        registros.registrarFalha(FalhaDoEnvio(falha.status, falha.erro, agora()))
        return falha
    }

    private fun rejeitadasDe(
        resposta: RespostaDaApi,
        instancia: String,
        operacoes: List<CrudEntry>,
    ): List<OperacaoRejeitada> {
        val resultados = Json.parseToJsonElement(resposta.corpo)
            .jsonObject
            .getValue("resultados")
            .jsonArray
            .map { ResultadoDaOperacao.de(it.jsonObject) }

        // Ordem casada, id por id: a resposta precisa corresponder às operações que esta
        // execução enviou.
        val idsEsperados = operacoes.map { LotesDeUpload.idDaOperacao(instancia, it) }
        // Whole-list equality checks count, order and ids together, so a missing, extra or
        // reordered result rejects the whole response.
        if (resultados.map { it.clientOpId } != idsEsperados) {
            throw RespostaInvalida("resultados não correspondem às operações enviadas")
        }

        // zip is safe here because the lengths were already checked as equal.
        return resultados.zip(operacoes)
            .filter { (resultado, _) -> resultado.status == StatusDaOperacao.REJEITADO }
            .map { (resultado, operacao) ->
                OperacaoRejeitada(
                    operacao = operacao,
                    codigo = resultado.motivo,
                    idDaOperacao = LotesDeUpload.idDaOperacao(instancia, operacao),
                )
            }
    }
}
