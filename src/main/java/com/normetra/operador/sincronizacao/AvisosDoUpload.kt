/*
 * Turns the server's refusals of uploaded changes into notices for the operator and keeps them in
 * storage across sessions. The sync layer calls operacoesRejeitadas for single rejected operations
 * and loteDescartado for a whole discarded batch. Both build AvisoGuardado records, write them to
 * GuardaDeAvisos with the injected clock's time, then merge them into the StateFlow the screen
 * observes. Rejection text comes from registroDa, which picks a Registro from the CrudEntry's
 * table, operation type and columns, and from textoDaRejeicao, which chooses that Registro's fixed
 * notice, its phrase builder or a default sentence. carregar shows stored notices not yet seen,
 * and dispensar hides one at once and records it as seen in the background.
 */
package com.normetra.operador.sincronizacao

import com.normetra.sync.AvisoGuardado
import com.normetra.sync.EstadoDaConexao
import com.normetra.sync.GuardaDeAvisos
import com.normetra.sync.OperacaoRejeitada
import com.normetra.sync.OuvinteDoUpload
import com.normetra.sync.UploadDescartado
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.normetra.calculo.lerDinheiro
import com.normetra.operador.dinheiro.Reais
import com.normetra.sync.MotivoDaRejeicao
import com.powersync.db.crud.CrudEntry
import com.powersync.db.crud.UpdateType

/**
 * Junta os avisos sobre o envio: as operações que o servidor recusou e os lotes que ele
 * descartou. Cada aviso é gravado em [GuardaDeAvisos] e mostrado em [avisos]; o id de cada
 * aviso impede que o mesmo apareça duas vezes na tela.
 */
class AvisosDoUpload(
    private val guardados: GuardaDeAvisos,
    private val agora: () -> Instant,
    // Escopo em que a marcação de "visto" é gravada sem prender quem dispensou o aviso.
    private val escopo: CoroutineScope,
) : OuvinteDoUpload {

    /**
     * The only mutable state in the class. Every change goes through update, whose compare-and-set
     * retry keeps a merge and a dismissal running at the same time from overwriting each other.
     */
    private val estado = MutableStateFlow<List<AvisoDoUpload>>(emptyList())
    /**
     * Read-only view for the screen, in arrival order: existing notices keep their place and new
     * ones are appended at the end.
     */
    val avisos: StateFlow<List<AvisoDoUpload>> = estado.asStateFlow()

    /**
     * Mostra os avisos guardados que ainda não foram vistos. Se a leitura falhar, nada é
     * mostrado e o erro é ignorado.
     */
    suspend fun carregar() {
        // Stored notices whose id is already on screen are skipped by mostrar, so calling this
        // after live notices have arrived adds no duplicates.
        runCatching { guardados.naoVistos() }
            .onSuccess { mostrar(it) }
    }

    /**
     * Each rejected operation becomes its own notice. They are all written in a single gravar call
     * and shown together.
     */
    override suspend fun operacoesRejeitadas(operacoes: List<OperacaoRejeitada>) {
        guardar(
            operacoes.map { rejeitada ->
                val (texto, dinheiro) = textoDaRejeicao(rejeitada)
                // The id joins the operation id and the server code. With made-up values,
                // operation "abc" gives "abc|" with no code and "abc|X" with code "X". The same
                // operation refused again for the same code therefore stays one notice on screen,
                // while a different code adds a new one.
                AvisoGuardado(
                    id = "${rejeitada.idDaOperacao}|${rejeitada.codigo ?: ""}",
                    texto = texto,
                    tabela = rejeitada.operacao.table,
                    dinheiro = dinheiro,
                    lancada = rejeitada.json(),
                )
            }
        )
    }

    /**
     * A discarded batch yields exactly one notice, whatever its size, and it has no table because
     * it may span several.
     */
    override suspend fun loteDescartado(descartado: UploadDescartado) {
        // Each operation is classified with registroDa. One pagamentos PUT in the batch is enough
        // for the cash hint, because PAGAMENTO sets conferirOCaixa. An empty batch gives false.
        val dinheiro = descartado.operacoes.any { registroDa(it).conferirOCaixa }
        // s is the count text that EstadoDaConexao.registros builds from the number of operations
        // in the batch.
        val s = EstadoDaConexao.registros(descartado.operacoes.size)
        // A null erro falls back to "erro não informado". The trailing if expression adds the cash
        // sentence only when dinheiro is true.
        val texto = "O servidor recusou um envio de $s (${descartado.erro ?: "erro não informado"}). " +
            "Eles não foram aplicados no servidor e ficaram guardados neste aparelho." +
            if (dinheiro) " Confira o valor no caixa." else ""
        // The fixed "descarte:" prefix plus the batch id lets the same batch reported twice
        // collapse into one notice on screen.
        guardar(
            listOf(
                AvisoGuardado(
                    id = "descarte:${descartado.id}",
                    texto = texto,
                    tabela = null,
                    dinheiro = dinheiro,
                )
            )
        )
    }

    /**
     * Tira o aviso da tela na hora e grava, em segundo plano, que ele foi visto; uma falha
     * nessa gravação é ignorada.
     */
    fun dispensar(aviso: AvisoDoUpload) {
        // Filtering by id removes every entry with that id, and the screen updates before any
        // storage work starts.
        estado.update { atuais -> atuais.filterNot { it.id == aviso.id } }
        // The time is read here, not inside the coroutine, so the recorded moment is the dismissal
        // and not when the launch actually runs.
        val em = agora()
        // A failed write is swallowed, so the notice can stay unseen in storage and come back
        // through a later carregar.
        escopo.launch { runCatching { guardados.marcarVisto(aviso.id, em) } }
    }

    /**
     * Storage comes first: if gravar throws, nothing reaches the screen and the exception goes
     * back to whoever called the listener method.
     */
    private suspend fun guardar(novos: List<AvisoGuardado>) {
        // All notices from one call share one timestamp.
        guardados.gravar(novos, agora())
        mostrar(novos)
    }

    /**
     * Keeps the current list as it is and appends only ids not yet shown, collapsing repeats
     * inside the incoming list. For example, a screen of [a] plus incoming [a, b, b] gives [a, b].
     */
    private fun mostrar(guardados: List<AvisoGuardado>) {
        estado.update { atuais ->
            val naTela = atuais.map { it.id }.toSet()
            atuais +
                guardados
                    .filterNot { it.id in naTela }
                    .distinctBy { it.id }
                    .map { AvisoDoUpload(it.id, it.texto, it.tabela, it.dinheiro) }
        }
    }

    /**
     * Resolve o texto de uma rejeição. Em ordem: a frase do registro para o motivo conhecido,
     * a frase montada pelo registro com o motivo e os campos, e por último o texto padrão com
     * o nome do registro, a placa e o motivo. Devolve também se o aviso é de dinheiro.
     */
    private fun textoDaRejeicao(rejeitada: OperacaoRejeitada): Pair<String, Boolean> {
        // Steps run in a fixed order and return early, so a Registro's avisos beat its frase, and
        // its frase beats the default sentence.
        val operacao = rejeitada.operacao
        val registro = registroDa(operacao)
        // A null opData becomes an empty map, so the placa lookup and the frase builder see no
        // fields instead of failing.
        val dados = operacao.opData ?: emptyMap()
        val placa = dados["placa"]
        // With made-up values, antesDaPlaca "da" and placa "X1" give " da X1". Without a placa
        // column the fragment is empty.
        val daPlaca = if (placa != null) " ${registro.antesDaPlaca} $placa" else ""
        val conhecido = rejeitada.motivo
        if (conhecido != null) {
            // A fixed notice replaces the whole text and is flagged as money no matter what
            // conferirOCaixa says. For example, an Entrada rejected with QR_NAO_CRIA_ESTADIA
            // returns SAIDA_PELO_QR_SEM_A_ENTRADA paired with true.
            registro.avisos[conhecido]?.let { return it to true }
        }
        // An unrecognised reason shows the raw server code, or "motivo não informado" when that is
        // also null. A known reason uses the Registro's own wording first and textoDoMotivo
        // second.
        val motivo = if (conhecido == null) rejeitada.codigo ?: "motivo não informado"
        else registro.motivos[conhecido] ?: textoDoMotivo(conhecido)
        // Like avisos, a phrase builder always flags the notice as money. PAGAMENTO is the only
        // Registro here that sets one.
        registro.frase?.let { return it(motivo, dados) to true }
        // The cash hint applies when the Registro always asks for it or when this reason is
        // listed. SERVICO_DA_ESTADIA gives true for ESTADIA_PAGA and false for PRECO_DIVERGENTE.
        val dinheiro = registro.conferirOCaixa || conhecido in registro.conferirOCaixaEm
        // The default sentence. For instance, a TROCA_DE_VAGA rejected with SEM_PERMISSAO and no
        // placa reads "Troca de vaga não foi aceita: seu papel nesta unidade não permite mudar o
        // carro de vaga.", with no cash sentence.
        return ("${registro.nome}$daPlaca não foi ${registro.aceito}: $motivo." +
            if (dinheiro) " Confira o valor no caixa." else "") to dinheiro
    }
}

/**
 * Registro de cada operação enviada ao servidor, com as frases dos motivos de uma rejeição.
 */

private const val PREFIXO_DO_DESCARTE = "descarte:"

private const val CONFIRA_O_CAIXA = " Confira o valor no caixa."

/**
 * Last fallback in registroDa, used when neither the column checks nor the table map match.
 */
private val REGISTRO_GENERICO = Registro("Registro", "aceito")

/**
 * Compared by value with registroDa's key, so any estadias PATCH enters the column checks.
 */
private val PATCH_DA_ESTADIA = "estadias" to UpdateType.PATCH

/**
 * Any estadia_eventos PUT is first looked up by its "tipo" column.
 */
private val EVENTO_DA_ESTADIA = "estadia_eventos" to UpdateType.PUT

// Mudança de status da estadia, pelo valor da coluna "status".
private val mudancasDaEstadia = mapOf(
    "cancelada" to Registro("Cancelamento da estadia", "aceito"),
    "aberta" to Registro("Reabertura da estadia", "aceita"),
    "evadida" to Registro(
        "Evasão",
        "aceita",
        motivos = mapOf(
            MotivoDaRejeicao.TRANSICAO_INVALIDA to
                "a estadia já tinha sido paga ou saído do pátio no servidor",
        ),
    ),
)

/**
 * Chosen for an estadias PATCH that carries a placa column, ahead of every other column check on
 * that table.
 */
private val CORRECAO_DA_PLACA = Registro(
    "Correção da placa",
    "aceita",
    "para",
    mapOf(
        MotivoDaRejeicao.EVENTO_OBRIGATORIO to
            "o servidor não recebeu antes o motivo da correção. Corrija a placa de novo",
        MotivoDaRejeicao.TRANSICAO_INVALIDA to
            "a estadia já saiu do pátio e a placa não pode mais ser corrigida",
        MotivoDaRejeicao.DADOS_INVALIDOS to
            "placa fora do formato (até 7 letras e números)",
        MotivoDaRejeicao.VEICULO_ID_INVALIDO to
            "id do veículo não confere com a placa nova",
    ),
)

/**
 * Chosen when the estadias PATCH carries edicoes_entrada but neither placa nor vaga_id.
 */
private val EDICAO_DA_ENTRADA = Registro(
    "Edição da entrada",
    "aceita",
    motivos = mapOf(
        MotivoDaRejeicao.TRANSICAO_INVALIDA to "a estadia já tinha saído do pátio",
        MotivoDaRejeicao.SEM_PERMISSAO to "seu papel nesta unidade não permite editar a entrada",
    ),
)

/**
 * Chosen for a pagamentos PATCH carrying edicoes_meio. Any other pagamentos PATCH falls through to
 * the table map and then to the generic record.
 */
private val EDICAO_DA_FORMA_DE_PAGAMENTO = Registro(
    "Edição da forma de pagamento",
    "aceita",
    motivos = mapOf(
        MotivoDaRejeicao.LIMITE_DE_EDICOES to
            "esta forma de pagamento já tinha sido editada duas vezes",
        MotivoDaRejeicao.TRANSICAO_INVALIDA to
            "no servidor, o pagamento veio da maquininha, não está aprovado, " +
            "tem estorno ou foi para dinheiro sem caixa",
        MotivoDaRejeicao.SEM_PERMISSAO to
            "seu papel nesta unidade não permite editar este pagamento",
        MotivoDaRejeicao.DADOS_INVALIDOS to
            "forma de pagamento ou dados do cartão fora do formato " +
            "(a baixa manual no crédito e no débito pede o NSU)",
    ),
    conferirOCaixa = true,
)

private val PATCH_DO_PAGAMENTO = "pagamentos" to UpdateType.PATCH

private const val COLUNA_DAS_EDICOES_DO_MEIO = "edicoes_meio"

/**
 * Chosen when either receipt column is present and none of placa, vaga_id or edicoes_entrada is.
 */
private val CLIENTE_DO_RECIBO = Registro(
    "Cliente do recibo",
    "aceito",
    motivos = mapOf(
        MotivoDaRejeicao.SEM_PERMISSAO to
            "seu papel nesta unidade não permite gravar o nome e o CPF ou CNPJ do recibo",
        MotivoDaRejeicao.TRANSICAO_INVALIDA to
            "a estadia não está paga nem encerrada no servidor",
        MotivoDaRejeicao.DADOS_INVALIDOS to
            "nome fora de 2 a 120 caracteres ou CPF ou CNPJ inválido",
        MotivoDaRejeicao.REDE_SOMENTE_LEITURA to "a rede está em modo somente leitura",
    ),
)

// Basta uma das duas colunas no envio para ser a gravação do cliente do recibo.
private val COLUNAS_DO_RECIBO = listOf("recibo_nome", "recibo_documento")

/**
 * Matched by tipo "correcao_placa" on an estadia_eventos PUT.
 */
private val MOTIVO_DA_CORRECAO = Registro("Motivo da correção da placa", "aceito")

/**
 * Chosen for an estadias PATCH with vaga_id and no placa.
 */
private val TROCA_DE_VAGA = Registro(
    "Troca de vaga",
    "aceita",
    motivos = mapOf(
        MotivoDaRejeicao.TRANSICAO_INVALIDA to "a estadia já tinha saído do pátio",
        MotivoDaRejeicao.REFERENCIA_DESCONHECIDA to
            "a vaga nova não está ativa nesta unidade no servidor. Confira o mapa e mova de novo",
        MotivoDaRejeicao.SEM_PERMISSAO to
            "seu papel nesta unidade não permite mudar o carro de vaga",
    ),
)

/**
 * Matched by tipo "mudanca_vaga". Any other tipo falls back to "Evento da estadia".
 */
private val REGISTRO_DA_TROCA_DE_VAGA = Registro("Registro da troca de vaga", "aceito")

// Eventos da estadia com registro próprio, pelo valor da coluna "tipo".
private val EVENTOS_COM_TEXTO = mapOf(
    "correcao_placa" to MOTIVO_DA_CORRECAO,
    "mudanca_vaga" to REGISTRO_DA_TROCA_DE_VAGA,
    "evasao" to Registro("Motivo da evasão", "aceito"),
)

/**
 * Its presence in an estadias PATCH marks an edit of the entry.
 */
private const val COLUNA_DAS_EDICOES = "edicoes_entrada"

/**
 * Used as a whole notice text through ENTRADA's avisos, so none of the default sentence parts are
 * added.
 */
private const val SAIDA_PELO_QR_SEM_A_ENTRADA =
    "Saída pelo QR recusada: a entrada deste ticket ainda não chegou ao servidor; " +
        "nenhuma estadia foi criada. Confira o valor recebido no caixa."

/**
 * Also a whole notice for ENTRADA, and always flagged as money by textoDaRejeicao.
 */
private const val SAIDA_PELO_QR_DE_TICKET_FECHADO =
    "Saída pelo QR recusada: o ticket já estava encerrado, cancelado ou evadido no servidor. " +
        "A cobrança desse ticket não foi registrada; confira o valor recebido no caixa."

/**
 * Mixes both kinds of text: motivos entries are slotted into the default sentence, while avisos
 * entries replace it entirely.
 */
private val ENTRADA = Registro(
    "Entrada",
    "aceita",
    motivos = mapOf(
        MotivoDaRejeicao.ESTADIA_PELO_QR_PENDENTE to
            "este ticket já tinha uma estadia criada pelo QR no servidor, esperando a entrada; " +
            "o servidor não junta mais as duas e abriu um alerta para o gestor conferir",
    ),
    avisos = mapOf(
        MotivoDaRejeicao.QR_NAO_CRIA_ESTADIA to SAIDA_PELO_QR_SEM_A_ENTRADA,
        MotivoDaRejeicao.ESTADIA_FECHADA to SAIDA_PELO_QR_DE_TICKET_FECHADO,
    ),
)

/**
 * Every estorno rejection ends with the cash sentence.
 */
private val ESTORNO = Registro(
    "Estorno",
    "aceito",
    motivos = mapOf(
        MotivoDaRejeicao.PAGAMENTO_COM_DEVOLUCAO to
            "o pagamento tem uma devolução aberta no servidor; " +
            "quem trata a devolução é que devolve o valor",
    ),
    conferirOCaixa = true,
)

/**
 * When "valor" is missing or lerDinheiro throws, the " de …" part is dropped, giving "Pagamento
 * não registrado no servidor (motivo). Confira o valor no caixa."
 */
private val PAGAMENTO = Registro(
    "Pagamento",
    "aceito",
    frase = { motivo, dados ->
        // O valor entra na frase só quando o campo "valor" é lido como dinheiro.
        val valor = dados["valor"]?.let { runCatching { lerDinheiro(it) }.getOrNull() }?.let {
            " de ${Reais.formatar(it)}"
        }.orEmpty()
        "Pagamento$valor não registrado no servidor ($motivo). Confira o valor no caixa."
    },
    conferirOCaixa = true,
)

/**
 * The contract notice replaces the text completely. Other reasons use the default sentence with
 * the cash hint.
 */
private val COBRANCA = Registro(
    "Cobrança",
    "aceita",
    avisos = mapOf(
        MotivoDaRejeicao.CONTRATO_NAO_CONFIRMADO to
            "Entrada de mensalista não confirmada no servidor: o contrato não vale lá. " +
            "A estadia ficou como avulso e a saída cobra normalmente.",
    ),
    conferirOCaixa = true,
)

/**
 * pedidos_retirada PATCH rows are split by their status column.
 */
private val PATCH_DO_PEDIDO = "pedidos_retirada" to UpdateType.PATCH

/**
 * fila_vez PATCH rows are split by whether saiu_em was sent.
 */
private val PATCH_DA_VEZ = "fila_vez" to UpdateType.PATCH

private const val STATUS_ACEITO = "aceito"

private const val COLUNA_DA_SAIDA_DA_VEZ = "saiu_em"

/**
 * Used only when the pedidos_retirada PATCH sets status to "aceito". Other statuses fall back to
 * "Mudança do pedido de retirada".
 */
private val ACEITE_DO_PEDIDO = Registro(
    "Aceite do pedido de retirada",
    "aceito",
    motivos = mapOf(
        MotivoDaRejeicao.FORA_DA_VEZ to
            "o pedido estava na vez de outro atendente ou o seu prazo de aceite já tinha passado. Confira a fila",
    ),
)

/**
 * One pair shared by both fila_vez PATCH records, so the wording stays the same for both.
 */
private val JA_SAIU_DA_VEZ = MotivoDaRejeicao.TRANSICAO_INVALIDA to
    "você já tinha saído da vez. Toque em Ficar disponível para entrar de novo"

/**
 * Used for a fila_vez PATCH without saiu_em.
 */
private val MUDANCA_DA_VEZ = Registro("Mudança na sua vez", "aceita", motivos = mapOf(JA_SAIU_DA_VEZ))

/**
 * Used for a fila_vez PATCH that sends saiu_em.
 */
private val SAIDA_DA_VEZ = Registro("Saída da vez", "aceita", motivos = mapOf(JA_SAIU_DA_VEZ))

/**
 * Appended to every reservation reason to say the entry itself still stands.
 */
private const val ENTRADA_SEM_A_RESERVA = "A entrada continua registrada, sem a reserva"

/**
 * Reached only through the table map, for a reservas PATCH.
 */
private val UTILIZACAO_DA_RESERVA = Registro(
    "Utilização da reserva",
    "aceita",
    motivos = mapOf(
        MotivoDaRejeicao.RESERVA_NAO_ABERTA to
            "a reserva já estava cancelada, vencida ou usada por outra entrada no servidor. " +
            ENTRADA_SEM_A_RESERVA,
        MotivoDaRejeicao.ESTADIA_SEM_A_RESERVA to
            "o servidor recebeu a entrada sem esta reserva. $ENTRADA_SEM_A_RESERVA",
        MotivoDaRejeicao.PLACA_DIFERENTE_DA_RESERVA to
            "a placa da entrada não é a da reserva. $ENTRADA_SEM_A_RESERVA",
    ),
)

/**
 * Only ESTADIA_PAGA asks for a cash check, because in that case the service was left unbilled.
 */
private val SERVICO_DA_ESTADIA = Registro(
    "Serviço extra",
    "aceito",
    motivos = mapOf(
        MotivoDaRejeicao.PRECO_DIVERGENTE to
            "o preço do serviço mudou no catálogo do servidor. Lance o serviço de novo com o preço atual",
        MotivoDaRejeicao.REFERENCIA_DESCONHECIDA to
            "o servidor não conhece a estadia ou o serviço não está mais ativo no catálogo da unidade",
        MotivoDaRejeicao.SEM_PERMISSAO to "seu papel nesta unidade não permite lançar serviço na estadia",
        MotivoDaRejeicao.DADOS_INVALIDOS to
            "a estadia já tinha saído do pátio no servidor ou é de outro modo (treinamento)",
        MotivoDaRejeicao.ESTADIA_PAGA to
            "a estadia já estava paga no servidor e o serviço ficou sem cobrança",
    ),
    conferirOCaixaEm = setOf(MotivoDaRejeicao.ESTADIA_PAGA),
)

// Registro de cada tabela e operação, quando as colunas enviadas não apontam um mais específico.
private val registros: Map<Pair<String, UpdateType>, Registro> = mapOf(
    ("estadias" to UpdateType.PUT) to ENTRADA,
    ("estadias" to UpdateType.PATCH) to Registro("Saída", "aceita", conferirOCaixa = true),
    ("veiculos" to UpdateType.PUT) to Registro("Veículo", "aceito"),
    ("veiculos" to UpdateType.PATCH) to Registro("Atualização do veículo", "aceita"),
    ("pedidos_retirada" to UpdateType.PUT) to Registro("Pedido de retirada", "aceito"),
    ("pedidos_retirada" to UpdateType.PATCH) to Registro("Mudança do pedido de retirada", "aceita"),
    ("cobrancas" to UpdateType.PUT) to COBRANCA,
    ("pagamentos" to UpdateType.PUT) to PAGAMENTO,
    ("caixas" to UpdateType.PUT) to Registro("Abertura do caixa", "aceita"),
    ("caixas" to UpdateType.PATCH) to Registro("Fechamento do caixa", "aceito", conferirOCaixa = true),
    ("caixa_movimentos" to UpdateType.PUT) to Registro("Sangria ou suprimento", "aceito", conferirOCaixa = true),
    ("estornos" to UpdateType.PUT) to ESTORNO,
    ("estadia_eventos" to UpdateType.PUT) to Registro("Evento da estadia", "aceito"),
    ("liberacoes_sem_ticket" to UpdateType.PUT) to Registro("Liberação sem ticket", "aceita"),
    ("reservas" to UpdateType.PATCH) to UTILIZACAO_DA_RESERVA,
    ("estadia_servicos" to UpdateType.PUT) to SERVICO_DA_ESTADIA,
    ("fila_vez" to UpdateType.PUT) to Registro(
        "Entrada na vez",
        "aceita",
        motivos = mapOf(
            MotivoDaRejeicao.JA_NA_VEZ to
                "você já estava na vez desta unidade, por este ou outro aparelho. O aparelho passa a usar essa vez",
        ),
    ),
)

/**
 * Registro da operação: primeiro o que as colunas enviadas indicam, depois o da tabela e
 * operação, e por fim o genérico.
 */
internal fun registroDa(operacao: CrudEntry): Registro {
    // A Pair compares by value, so this key matches the PATCH_… constants and the registros map
    // keys.
    val chave = operacao.table to operacao.op
    val dados = operacao.opData
    // With a null opData every flag below is false and status is null, so only the table map or
    // the generic record can apply.
    val temPlaca = dados?.containsKey("placa") == true            // correção de placa
    val temVaga = dados?.containsKey("vaga_id") == true           // troca de vaga
    val editouEntrada = dados?.containsKey(COLUNA_DAS_EDICOES) == true
    val trocouMeio = dados?.containsKey(COLUNA_DAS_EDICOES_DO_MEIO) == true
    val editouReciboOuRemoveu = COLUNAS_DO_RECIBO.any { dados?.containsKey(it) == true }
    val removeuDaFila = dados?.containsKey(COLUNA_DA_SAIDA_DA_VEZ) == true
    // Read once and used both for the estadia status changes and for the retrieval-request
    // acceptance.
    val status = dados?.get("status")
    return when (chave) {
        // Order decides overlaps: a PATCH with both placa and vaga_id counts as a plate
        // correction. With no flag set, only a status of cancelada, aberta or evadida finds a
        // record here.
        PATCH_DA_ESTADIA -> when {
            temPlaca -> CORRECAO_DA_PLACA
            temVaga -> TROCA_DE_VAGA
            editouEntrada -> EDICAO_DA_ENTRADA
            editouReciboOuRemoveu -> CLIENTE_DO_RECIBO
            else -> mudancasDaEstadia[status]
        }
        // A missing or unlisted tipo gives null, which falls through to "Evento da estadia".
        EVENTO_DA_ESTADIA -> EVENTOS_COM_TEXTO[dados?.get("tipo")]
        // The null branches make the elvis chain continue to registros and then to
        // REGISTRO_GENERICO.
        PATCH_DO_PEDIDO -> if (status == STATUS_ACEITO) ACEITE_DO_PEDIDO else null
        // A fila_vez PATCH always resolves here and never reaches the table map.
        PATCH_DA_VEZ -> if (removeuDaFila) SAIDA_DA_VEZ else MUDANCA_DA_VEZ
        // Without edicoes_meio, a pagamentos PATCH has no entry in registros and ends up with the
        // generic record.
        PATCH_DO_PAGAMENTO -> if (trocouMeio) EDICAO_DA_FORMA_DE_PAGAMENTO else null
        else -> null
    } ?: registros[chave] ?: REGISTRO_GENERICO
}

/** Frase curta de cada motivo da rejeição. */
internal fun textoDoMotivo(motivo: MotivoDaRejeicao): String = when (motivo) {
    // The when is an expression over an enum with no else, so it compiles only while every
    // MotivoDaRejeicao constant has a branch here.
    MotivoDaRejeicao.TICKET_EM_USO -> "número de ticket já usado na unidade. Registre a entrada de novo"
    MotivoDaRejeicao.SEM_PERMISSAO -> "sem permissão nesta unidade"
    MotivoDaRejeicao.VEICULO_ID_INVALIDO -> "id do veículo não confere com a placa"
    MotivoDaRejeicao.TICKET_INVALIDO -> "número de ticket ou código de retirada fora do formato"
    MotivoDaRejeicao.UNIDADE_DIFERENTE -> "a estadia é de outra unidade"
    MotivoDaRejeicao.CONFLITO -> "o mesmo registro já foi gravado com outros dados"
    MotivoDaRejeicao.DADOS_INVALIDOS -> "dados fora do formato esperado"
    MotivoDaRejeicao.REFERENCIA_DESCONHECIDA -> "faz referência a um registro que o servidor não conhece"
    MotivoDaRejeicao.REGISTRO_DESCONHECIDO -> "o registro não existe mais no servidor"
    MotivoDaRejeicao.TABELA_NAO_SUPORTADA ->
        "esta versão do servidor ainda não aceita este registro"
    MotivoDaRejeicao.OPERACAO_NAO_SUPORTADA ->
        "esta versão do servidor ainda não aceita esta alteração"
    // The generic wording talks about estadia status. Records such as TROCA_DE_VAGA and
    // EDICAO_DA_FORMA_DE_PAGAMENTO replace it through their motivos.
    MotivoDaRejeicao.TRANSICAO_INVALIDA -> "a estadia não pode mudar para este status"
    MotivoDaRejeicao.DESCONTO_NAO_AUTORIZADO -> "desconto sem autorização"
    MotivoDaRejeicao.CAIXA_JA_ABERTO ->
        "já existe um caixa aberto neste aparelho ou um caixa seu aberto em outro aparelho"
    MotivoDaRejeicao.CAIXA_DA_UNIDADE ->
        "o caixa da unidade só abre online, pela tela do caixa, e só fecha no painel"
    MotivoDaRejeicao.PEDIDO_EM_ABERTO -> "já existe um pedido de retirada em aberto"
    MotivoDaRejeicao.EVENTO_OBRIGATORIO -> "cancelamento ou reabertura da estadia sem o evento com o motivo"
    MotivoDaRejeicao.MARCA_FORA_DO_CATALOGO -> "marca fora do catálogo de veículos da rede"
    MotivoDaRejeicao.MODELO_FORA_DO_CATALOGO -> "modelo fora do catálogo de veículos da marca"
    MotivoDaRejeicao.FORA_DA_VEZ -> "o pedido estava na vez de outro atendente"
    MotivoDaRejeicao.JA_NA_VEZ -> "você já está na vez desta unidade"
    MotivoDaRejeicao.RESERVA_NAO_ABERTA -> "a reserva não estava mais aberta"
    MotivoDaRejeicao.ESTADIA_SEM_A_RESERVA -> "a estadia não foi gravada com esta reserva"
    MotivoDaRejeicao.PLACA_DIFERENTE_DA_RESERVA -> "a placa da estadia não é a da reserva"
    MotivoDaRejeicao.QR_INVALIDO -> "a assinatura do QR não confere com o aparelho da entrada"
    MotivoDaRejeicao.PRECO_DIVERGENTE -> "o preço não é o do catálogo de serviços no servidor"
    // Used only when the Registro has no wording of its own for this reason, as
    // EDICAO_DA_FORMA_DE_PAGAMENTO does.
    MotivoDaRejeicao.LIMITE_DE_EDICOES -> "esta entrada já foi editada duas vezes"
    MotivoDaRejeicao.REDE_SOMENTE_LEITURA -> "a rede está em modo somente leitura"
    MotivoDaRejeicao.ESTADIA_FECHADA -> "a estadia já estava encerrada, cancelada ou evadida no servidor"
    MotivoDaRejeicao.QR_NAO_CRIA_ESTADIA ->
        "o QR não cria estadia: a entrada deste ticket ainda não chegou ao servidor"
    MotivoDaRejeicao.ESTADIA_PELO_QR_PENDENTE ->
        "este ticket tem uma estadia criada pelo QR que ainda espera a entrada no servidor"
    MotivoDaRejeicao.ESTADIA_PAGA -> "a estadia já estava paga no servidor"
    MotivoDaRejeicao.PAGAMENTO_COM_DEVOLUCAO ->
        "o pagamento tem uma devolução aberta no servidor"
    // Reached for Cobrança only if its avisos entry is not used, because that fixed notice takes
    // precedence.
    MotivoDaRejeicao.CONTRATO_NAO_CONFIRMADO ->
        "o contrato do mensalista não vale no servidor"
}
