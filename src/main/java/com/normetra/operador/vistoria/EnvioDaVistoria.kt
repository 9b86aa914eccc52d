package com.normetra.operador.vistoria

import com.normetra.dados.Timestamptz
import com.normetra.operador.api.ChamadasExtras
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.RespostaDaApi
import com.normetra.sync.SemUsuarioLogado

import java.io.IOException

import kotlin.time.Instant

import kotlinx.serialization.json.*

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
    aguardandoRegistro = ESTADIA_DESCONHECIDA,
    definitivas = DADOS_RECUSADOS + setOf(
        "estadia_fechada",
        DE_OUTRA_UNIDADE,
        "vistoria_desconhecida",
    ),
    dadosRecusados = DADOS_RECUSADOS,
    oQueFoiRecusado = "os dados da vistoria",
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
    aguardandoRegistro = LIBERACAO_DESCONHECIDA,
    definitivas = setOf(FOTO_INVALIDA, DE_OUTRA_UNIDADE),
    dadosRecusados = setOf(FOTO_INVALIDA),
    oQueFoiRecusado = "a foto da liberação",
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

/** Envio de vistorias e de liberações sem ticket à API. */
class EnvioDaVistoria(
    internal val api: ClienteDaApi,
    private val extras: ChamadasExtras,
    private val agora: () -> Instant,
) {

    /**
     * Envia as fotos tiradas e anuncia o fim da vistoria.
     *
     * Por foto: pede a URL de envio ao servidor, manda os bytes ao armazenamento,
     * e pede o registro. Se a URL expirou o armazenamento avisa 403, e a URL é pedida de novo;
     * depois de três tentativas o envio falha.
     *
     * Se o envio cair pela metade, repetir a seleção continua do ponto onde parou: a abertura da vistoria
     * fica guardada, e as fotos já enviadas não são mandadas de novo.
     */
    suspend fun enviar(
        vistoria: VistoriaGuardada,
        jpegs: Map<PosicaoDaFoto, ByteArray>,
        aoAvancar: (ProgressoDoEnvio) -> Unit,
    ): ResultadoDoEnvio = Tentativa(vistoria, jpegs, aoAvancar).enviar()

    /** Envia as fotos dos documentos da liberação sem ticket. */
    suspend fun enviar(
        liberacao: LiberacaoGuardada,
        jpegs: Map<DocumentoFotografado, ByteArray>,
        aoAvancar: (Set<DocumentoFotografado>) -> Unit,
    ): ResultadoDoEnvio {
        val caminho = listOf(
            "v1", "unidades", liberacao.unidadeId,
            "estadias", liberacao.estadiaId, "liberacao-sem-ticket", "fotos",
        )
        val doAparelho = mapOf("X-Normetra-Dispositivo" to liberacao.aparelhoId)
        var conferidas = liberacao.conferidas
        // The lambda reads the current `conferidas`, not the value at the start.
        return rodada({ conferidas.size }) {
            for ((documento, jpeg) in jpegs) {
                if (documento in conferidas) continue
                val daFoto = caminho + documento.valor
                // esquecer is a no-op here because urlDaLiberacao asks the server for a new URL on
                // every call.
                enviarPelaUrl(
                    jpeg,
                    documento.rotulo,
                    RECUSAS_DA_LIBERACAO,
                    200,
                    { urlDaLiberacao(daFoto, doAparelho) },
                    {},
                ) { envio ->
                    api.post(daFoto, buildJsonObject { put("arquivo_key", envio.arquivoKey) }, doAparelho)
                }
                // This is reported after each document, so a caller that saves the set resumes
                // without resending it.
                conferidas = conferidas + documento
                aoAvancar(conferidas)
            }
            // The count includes documents confirmed in earlier attempts.
            ResultadoDoEnvio.Enviada(conferidas.size)
        }
    }

    /** Pede a URL de envio da foto de documento; `null` se o servidor já tem a foto registrada. */
    internal suspend fun urlDaLiberacao(daFoto: List<String>, doAparelho: Map<String, String>): EnvioDaFoto? {
        val envio = api.post(daFoto + "envio", SEM_CORPO, doAparelho)
        // This is checked before the status, so an already registered photo makes enviarPelaUrl
        // return without uploading instead of raising a recusa.
        if (envio.erro == "foto_ja_registrada") return null

        val json = objeto(esperar(envio, 200, RECUSAS_DA_LIBERACAO))
        return EnvioDaFoto(
            arquivoKey = texto(json, "arquivo_key"),
            url = texto(json, "url"),
            expiraEm = Timestamptz.ler(texto(json, "expira_em")),
        )
    }

    /** Roda um envio e traduz as falhas em [ResultadoDoEnvio.Falhou]. */
    private suspend fun rodada(
        enviadas: () -> Int,
        enviar: suspend () -> ResultadoDoEnvio,
    ): ResultadoDoEnvio {
        // enviadas() is read at failure time. registradas then counts the photos confirmed
        // before the failure, including those confirmed in earlier attempts.
        fun falhou(
            mensagem: String,
            motivo: MotivoDaFalha,
        ) = ResultadoDoEnvio.Falhou(mensagem, registradas = enviadas(), motivo = motivo)

        // kotlinx SerializationException and the exceptions from jsonObject and jsonPrimitive are
        // IllegalArgumentException, and getValue throws NoSuchElementException. Malformed JSON
        // therefore becomes TEMPORARIA. Any other exception, including coroutine cancellation,
        // propagates.
        return try {
            enviar()
        } catch (falha: FalhaNoEnvio) {
            falhou(falha.mensagem, falha.motivo)
        } catch (e: IOException) {
            falhou("Sem conexão com o servidor.", MotivoDaFalha.SEM_CONEXAO)
        } catch (e: SemUsuarioLogado) {
            falhou("Sessão encerrada. Entre de novo.", MotivoDaFalha.TEMPORARIA)
        } catch (e: IllegalArgumentException) {
            // status desconhecido ou timestamp mal formado.
            falhou("Resposta do servidor fora do formato esperado.", MotivoDaFalha.TEMPORARIA)
        } catch (e: NoSuchElementException) {
            // faltou um campo na resposta ou na ficha guardada.
            falhou("Resposta do servidor fora do formato esperado.", MotivoDaFalha.TEMPORARIA)
        }
    }

    /**
     * Envia uma foto pela URL do servidor, repetindo quando a URL já venceu.
     *
     * O servidor confirma o registro com um status diferente em cada caso, e por isso [sucesso] vem pronto.
     */
    internal suspend fun enviarPelaUrl(
        jpeg: ByteArray,
        rotulo: String,
        recusas: Recusas,
        sucesso: Int,
        url: suspend () -> EnvioDaFoto?,
        esquecer: () -> Unit,
        registrar: suspend (EnvioDaFoto) -> RespostaDaApi,
    ) {
        // A 403 or a REENVIAR error calls esquecer and starts the next round. Then url() fetches a
        // fresh URL instead of reusing the stale one.
        repeat(3) {
            // null: o servidor já tem esta foto registrada.
            val envio = url() ?: return
            // Um 403 é a assinatura da URL que venceu: a URL é pedida de novo na próxima volta.
            val status = extras.enviarArquivo(envio.url, jpeg, "image/jpeg")
            if (status == 403) {
                esquecer()
                return@repeat
            }
            // Any status other than 200 or 403 fails right away, with no retry.
            if (status != 200) throw FalhaNoEnvio("O armazenamento recusou a foto (HTTP $status).")
            val registroFeito = registrar(envio)
            // `foto_ja_registrada`: um envio anterior já registrou a foto.
            if (registroFeito.status == sucesso || registroFeito.erro == "foto_ja_registrada") return

            // os erros de REENVIAR se resolvem pidiendo otra URL.
            if (registroFeito.erro in REENVIAR) {
                esquecer()
                return@repeat
            }
            // cualquier otro error no se resuelve reenviando la URL.
            throw recusas.de(registroFeito)
        }
        // This is reached only when all three rounds ended in 403 or a REENVIAR error.
        throw FalhaNoEnvio("Não foi possível enviar a foto $rotulo depois de 3 tentativas.")
    }

    private fun esperar(resposta: RespostaDaApi, status: Int, recusas: Recusas): RespostaDaApi {
        if (resposta.status == status) return resposta
        throw recusas.de(resposta)
    }

    private fun objeto(resposta: RespostaDaApi): JsonObject = Json.parseToJsonElement(resposta.corpo).jsonObject

    private fun texto(json: JsonObject, nome: String): String = json.getValue(nome).jsonPrimitive.content

    // Uma tentativa de envio, com a abertura da vistoria e a URL de cada foto.
    internal inner class Tentativa(
        internal val vistoria: VistoriaGuardada,
        private val jpegs: Map<PosicaoDaFoto, ByteArray>,
        private val aoAvancar: (ProgressoDoEnvio) -> Unit,
    ) {
        internal val caminho = listOf("v1", "unidades", vistoria.unidadeId, "estadias", vistoria.estadiaId, "vistorias")
        internal val doAparelho = mapOf("X-Normetra-Dispositivo" to vistoria.aparelhoId)
        private val envios = mutableMapOf<PosicaoDaFoto, EnvioDaFoto>()
        internal var progresso = vistoria.progresso

        suspend fun enviar(): ResultadoDoEnvio = rodada({ progresso.registradas.size }) {
            // A saved id means the vistoria is already open, so only the missing photos are sent.
            val aberta = progresso.vistoriaId ?: abrir()
            for (foto in vistoria.fotos) {
                if (foto.posicao in progresso.registradas) continue
                enviarFoto(aberta, foto)
                // Progress is reported after each photo, so a failure after this point does not
                // resend it.
                avancar(progresso.copy(registradas = progresso.registradas + foto.posicao))
            }
            // The server decides completeness. `incompleta` returns Incompleta with its
            // posicoes_faltantes.
            concluir(aberta)
        }

        internal suspend fun concluir(aberta: String): ResultadoDoEnvio {
            val resposta = api.post(caminho + aberta + "concluir", SEM_CORPO, doAparelho)
            val json = objeto(esperar(resposta, 200, RECUSAS_DA_VISTORIA))
            val conclusao = ConclusaoDaVistoria(
                concluida = concluida(texto(json, "status")),
                posicoesFaltantes = json
                    .getValue("posicoes_faltantes").jsonArray
                    .map { it.jsonPrimitive.content },
            )
            // The conclusion is saved before the result is returned.
            avancar(progresso.copy(conclusao = conclusao))

            return if (conclusao.concluida) {
                ResultadoDoEnvio.Enviada(progresso.registradas.size)
            } else {
                ResultadoDoEnvio.Incompleta(progresso.registradas.size, conclusao.posicoesFaltantes)
            }
        }

        /** Status devolvido ao concluir; qualquer outro valor é resposta fora do formato. */
        private fun concluida(status: String): Boolean = when (status) {
            "concluida" -> true
            "incompleta" -> false
            else -> throw IllegalArgumentException(status)
        }

        internal fun avancar(novo: ProgressoDoEnvio) {
            progresso = novo
            aoAvancar(novo)
        }
        internal suspend fun abrir(): String {
            // A previous POST may have reached the server without its answer arriving. While the
            // flag is set, the server list is checked first so a retry does not open a second
            // vistoria.
            if (progresso.aberturaIncerta) aberta()?.let { return it }
            // The flag is saved through aoAvancar before the POST. If the POST throws, it stays
            // true, and the next attempt goes through aberta().
            avancar(progresso.copy(aberturaIncerta = true))

            val resposta = api.post(caminho, corpoDaAbertura(), doAparelho)

            // This is cleared once any response arrives, even an error status, because the server
            // has answered and the outcome is no longer uncertain.
            avancar(progresso.copy(aberturaIncerta = false))
            // A `vistoria_ja_aberta` error still carries the id in its body, so it is parsed
            // instead of rejected.
            val json = objeto(
                if (resposta.erro == "vistoria_ja_aberta") resposta else esperar(resposta, 201, RECUSAS_DA_VISTORIA),
            )
            // En el 201 las URL de envío ya vienen en la respuesta.
            if (resposta.status == 201) guardarEnvios(json)
            val aberta = texto(json, "id")
            avancar(progresso.copy(vistoriaId = aberta))
            return aberta
        }

        /** A vistoria que esta abertura já deixou no servidor, ou `null` se ela não chegou lá. */
        private suspend fun aberta(): String? {
            val resposta = api.get(caminho, cabecalhos = doAparelho)
            val vistorias = Json.parseToJsonElement(esperar(resposta, 200, RECUSAS_DA_VISTORIA).corpo).jsonArray
                .map { it.jsonObject }
            // si aparece más de una, se toma la última de la lista.
            val minha = vistorias.lastOrNull { daMesmaAbertura(it) } ?: return null

            val registradas = minha.getValue("fotos").jsonArray.map {
                PosicaoDaFoto(texto(it.jsonObject, "posicao"))
            }
            val aberta = texto(minha, "id")
            // Positions the server already lists are merged into registradas, so enviar() skips
            // those photos.
            avancar(ProgressoDoEnvio(aberta, false, progresso.registradas + registradas))
            return aberta
        }

        /** Reconhece a vistoria pelo aparelho, pelo momento e pelo status em andamento. */
        private fun daMesmaAbertura(json: JsonObject): Boolean =
            texto(json, "dispositivo_id") == vistoria.aparelhoId &&
                texto(json, "momento") == vistoria.momento.valor &&
                texto(json, "status") == "em_andamento"

        internal suspend fun enviarFoto(aberta: String, foto: FotoGuardada) {
            val jpeg = jpegs.getValue(foto.posicao)
            enviarPelaUrl(
                jpeg,
                foto.posicao.rotulo,
                RECUSAS_DA_VISTORIA,
                201,
                { envioValido(aberta, foto.posicao) },
                { envios.remove(foto.posicao) },
            ) { envio -> api.post(caminho + aberta + "fotos", corpoDaFoto(foto, jpeg, envio), doAparelho) }
        }

        /** Pega a URL da foto, pedindo nova se a que chegou já é velha. */
        internal suspend fun envioValido(aberta: String, posicao: PosicaoDaFoto): EnvioDaFoto {
            val guardado = envios[posicao]
            // A cached URL is reused only while valeEm(agora()) holds. Otherwise only this
            // position is requested.
            if (guardado != null && guardado.valeEm(agora())) return guardado

            val corpo = buildJsonObject {
                putJsonArray("fotos") {
                    addJsonObject { put("posicao", posicao.valor) }
                }
            }
            val envio = api.post(caminho + aberta + "envios", corpo, doAparelho)
            guardarEnvios(objeto(esperar(envio, 200, RECUSAS_DA_VISTORIA)))
            // If the reply lacks this position, the cache has no entry and the send fails.
            return envios[posicao] ?: throw FalhaNoEnvio("O servidor não devolveu a URL da foto ${posicao.rotulo}.")
        }

        private fun guardarEnvios(json: JsonObject) {
            json.getValue("envios").jsonArray.map { it.jsonObject }.forEach {
                // A later entry for the same position overwrites the earlier one.
                envios[PosicaoDaFoto(texto(it, "posicao"))] = EnvioDaFoto(
                    arquivoKey = texto(it, "arquivo_key"),
                    url = texto(it, "url"),
                    expiraEm = Timestamptz.ler(texto(it, "expira_em")),
                )
            }
        }

        /** Corpo da abertura da vistoria. */
        private fun corpoDaAbertura(): JsonObject = buildJsonObject {
            // `momento` sólo va cuando no es la entrada.
            if (vistoria.momento != MomentoDaVistoria.ENTRADA) {
                put("momento", vistoria.momento.valor)
            }
            // Campo que o operador não preencheu fica fora do corpo.
            val dados = vistoria.dados
            dados.quilometragem?.let { put("quilometragem", it) }
            dados.combustivel?.let { put("combustivel_nivel", it.oitavos) }
            dados.objetosDeclarados?.let { put("objetos_declarados", it) }
            dados.observacao?.let { put("observacao", it) }
            putJsonArray("avarias") {
                vistoria.avarias.forEach { avaria ->
                    addJsonObject {
                        put("peca", avaria.area.valor)
                        put("tipo", avaria.tipo.valor)
                    }
                }
            }
            putJsonArray("fotos") {
                vistoria.fotos.forEach { foto ->
                    addJsonObject { put("posicao", foto.posicao.valor) }
                }
            }
        }

        internal fun corpoDaFoto(foto: FotoGuardada, jpeg: ByteArray, envio: EnvioDaFoto) = buildJsonObject {
            put("posicao", foto.posicao.valor)
            put("arquivo_key", envio.arquivoKey)
            // The hash is of the exact bytes sent to storage.
            put("sha256", Sha256.hex(jpeg))
            // The capture time from the stored photo is sent, not the upload time.
            put("capturada_em", Timestamptz.escrever(foto.capturadaEm))
        }
    }
}
