package com.normetra.operador.fila

import com.normetra.dados.ValidacaoDaEntrega
import com.normetra.dominio.Veiculo
import com.normetra.operador.armazenamento.GuardaDeFotos
import com.normetra.operador.vistoria.DocumentoFotografado
import com.normetra.operador.vistoria.FilaDasFotosDaLiberacao
import com.normetra.operador.vistoria.LiberacaoGuardada
import com.normetra.operador.vistoria.Sha256
import com.powersync.PowerSyncException
import java.io.IOException
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Os avisos da liberação sem ticket. */
private const val FALTA_O_DOCUMENTO = "Informe o número do documento do condutor."

private const val FALTA_A_FOTO_DO_DOCUMENTO = "Fotografe o documento do condutor."

private const val FALTA_O_CRLV = "Informe o número do CRLV."

private const val FALTA_A_FOTO_DO_CRLV = "Fotografe o CRLV."

private const val FALTA_A_PLACA = "Digite a placa que está no CRLV."

private const val PLACA_DIFERENTE =
    "A placa do CRLV não é a do veículo: a liberação sem ticket exige o CRLV deste carro."

/**
 * The release is refused while the charge is open; payment goes through the exit screen.
 */
private const val COBRANCA_EM_ABERTO =
    "A estadia tem cobrança em aberto: receba pela tela de saída antes de liberar sem ticket."

private const val FOTOS_NAO_GUARDADAS =
    "Não foi possível guardar as fotos no aparelho. Tente de novo."

/**
 * Same text as MensagensDaFila gives for EstadiaForaDoPatio; keep both alike.
 */
private const val ESTADIA_FORA_DO_PATIO = "Este veículo não está mais no pátio."

/**
 * Liberação sem ticket: o operador escolhe o documento do condutor, informa o número e
 * fotografa o documento, depois informa o número do CRLV, fotografa o CRLV e digita a
 * placa que está nele. Liberar exige tudo preenchido e a placa igual à da estadia; a
 * liberação é gravada no aparelho antes de chamar a entrega com validação SEM_TICKET.
 * Se a gravação falhar, a entrega não é chamada.
 */
class LiberacaoSemTicketViewModel(
    private val escopo: CoroutineScope,
    private val escopoDaGravacao: CoroutineScope,
    private val pedido: PedidoSemTicket,
    permissaoDeLiberar: Flow<Boolean>,
    permissaoDeEntregar: Flow<Boolean>,
    private val somenteLeitura: Boolean,
    private val fotos: GuardaDeFotos,
    private val registro: RegistroDaLiberacao,
    private val envioDasFotos: FilaDasFotosDaLiberacao,
    private val aparelhoId: String,
    private val entregas: EntregaDoPedido,
    private val agora: () -> Instant
) {
    /** Placa normalizada da estadia, que a placa do CRLV precisa repetir. */
    private val placaDaEstadia = pedido.placa?.let(Veiculo::normalizarPlaca)

    /** Id gerado uma vez para esta liberação. */
    private val liberacaoId = Uuid.generateV7().toString()

    /** Registro guardado quando a liberação está pronta para enviar. */
    private val prontaParaEnviar = LiberacaoGuardada(liberacaoId, pedido.estadiaId, pedido.unidadeId, aparelhoId, placaDaEstadia)

    /** Registro guardado enquanto a liberação não foi concluída, com o aviso ao operador. */
    private val naoConcluida = prontaParaEnviar.copy(
        naoEnviada = "Liberação sem ticket não concluída: as fotos ficaram guardadas neste aparelho."
    )

    private val edicao = MutableStateFlow(EdicaoDaLiberacao())

    private val situacao: StateFlow<SituacaoDaLiberacao> = combine(permissaoDeLiberar, permissaoDeEntregar) { liberar, entregar ->
        when {
            // Read-only takes precedence over any permission value.
            somenteLeitura -> SituacaoDaLiberacao.SOMENTE_LEITURA
            // Sem a placa gravada na estadia, não há conferência possível com o CRLV.
            liberar && entregar -> when {
                placaDaEstadia == null -> SituacaoDaLiberacao.SEM_PLACA
                else -> SituacaoDaLiberacao.LIBERADA
            }
            else -> SituacaoDaLiberacao.SEM_PERMISSAO
        }
    }.stateIn(escopo, SharingStarted.Eagerly, SituacaoDaLiberacao.VERIFICANDO)

    /** Estado da tela, montado a partir da situação e da edição. */
    val estado = combine(situacao, edicao) { situacaoAtual, formulario ->
        EstadoDaLiberacao(
            situacao = situacaoAtual,
            placaDaEstadia = placaDaEstadia,
            documento = formulario.documento,
            numeroDoDocumento = formulario.numeroDoDocumento,
            fotoDoDocumento = formulario.fotoDoDocumento != null,
            numeroDoCrlv = formulario.numeroDoCrlv,
            fotoDoCrlv = formulario.fotoDoCrlv != null,
            placaDoCrlv = formulario.placaDoCrlv,
            gravando = formulario.gravando,
            erro = formulario.erro,
            liberacaoGravada = formulario.liberacao != null,
            concluida = formulario.concluida
        )
    }.stateIn(escopo, SharingStarted.Eagerly, EstadoDaLiberacao(placaDaEstadia = placaDaEstadia))

    /** Escolha do documento do condutor. */
    fun escolherDocumento(documento: DocumentoDoCondutor) =
        editar { it.copy(documento = documento) }

    fun escreverNumeroDoDocumento(texto: String) =
        editar { it.copy(numeroDoDocumento = texto) }

    fun fotografarDocumento(foto: FotoTirada) {
        fotografar(DocumentoFotografado.DOCUMENTO, foto) { it.copy(fotoDoDocumento = foto) }
    }

    fun escreverNumeroDoCrlv(texto: String) =
        editar { it.copy(numeroDoCrlv = texto) }

    fun fotografarCrlv(foto: FotoTirada) {
        fotografar(DocumentoFotografado.CRLV, foto) { it.copy(fotoDoCrlv = foto) }
    }

    fun teclarPlaca(tecla: Char) =
        editar { it.copy(placaDoCrlv = it.placaDoCrlv.teclar(tecla)) }

    fun apagarPlaca() =
        editar { it.copy(placaDoCrlv = it.placaDoCrlv.apagar()) }

    /**
     * Any error from a press while saving or after completion is dropped. A pressed button during
     * those states does nothing.
     */
    fun liberar() {
        val atual = edicao.value
        if (atual.gravando || atual.concluida != null) return
        val situacaoAtual = situacao.value
        // Until both permission flows emit, the situation is still VERIFICANDO, so pressing early
        // shows that situation's warning.
        if (situacaoAtual != SituacaoDaLiberacao.LIBERADA) return mostrarErro(situacaoAtual.aviso)

        // A release already registered in an earlier attempt is reused without re-checking the
        // fields. Editing is locked once it exists, so the fields cannot have changed since.
        val gravar: suspend () -> Gravacao = atual.liberacao?.let { gravada ->
            suspend { Gravacao.Feita(gravada) }
        } ?: when (val conferencia = conferir(atual)) {
            is Conferencia.Falta -> return mostrarErro(conferencia.mensagem)
            is Conferencia.Completa -> suspend { gravarLiberacao(atual, conferencia) }
        }

        // Saving is flagged before launching, so a second press meanwhile returns at the first
        // check. The result replaces the whole edit state built from this snapshot, which still
        // has saving false.
        edicao.value = atual.copy(gravando = true, erro = null)
        escopoDaGravacao.launch {
            edicao.value = concluir(atual, gravar)
        }
    }

    /** Resultado da conferência dos campos antes de gravar a liberação. */
    private sealed interface Conferencia {
        class Falta(val mensagem: String) : Conferencia

        class Completa(
            val fotoDoDocumento: FotoTirada,
            val fotoDoCrlv: FotoTirada
        ) : Conferencia
    }

    private fun conferir(atual: EdicaoDaLiberacao): Conferencia {
        val placa = atual.placaDoCrlv.placa
        val fotoDoDocumento = atual.fotoDoDocumento
        val fotoDoCrlv = atual.fotoDoCrlv
        // The order of the checks decides which single message the operator sees first. The plate
        // comparison runs last, only once every field is filled.
        val falta: String? = when {
            atual.numeroDoDocumento.isBlank() -> "Informe o número do documento do condutor."
            fotoDoDocumento == null -> "Fotografe o documento do condutor."
            atual.numeroDoCrlv.isBlank() -> "Informe o número do CRLV."
            fotoDoCrlv == null -> "Fotografe o CRLV."
            placa == null -> "Digite a placa que está no CRLV."
            // A placa do CRLV precisa ser a do veículo da estadia.
            placa != placaDaEstadia -> "A placa do CRLV não é a do veículo: a liberação sem ticket exige o CRLV deste carro."
            else -> null
        }
        if (falta != null) return Conferencia.Falta(falta)
        // Reaching here means the check found nothing missing, which it does only when both photos
        // are non-null.
        return Conferencia.Completa(fotoDoDocumento!!, fotoDoCrlv!!)
    }

    /** Confere o pagamento, grava a liberação e só então chama a entrega. */
    private suspend fun concluir(
        atual: EdicaoDaLiberacao,
        gravar: suspend () -> Gravacao
    ): EdicaoDaLiberacao {
        // Payment is checked before anything is saved, so a blocked payment leaves no registered
        // release. The same payment value is then passed to the delivery.
        val pagamento = entregas.pagamento(pedido.estadiaId)
        val impedimento = when (pagamento) {
            PagamentoDaEntrega.FORA_DO_APARELHO ->
                "A estadia não está mais no aparelho: não dá para conferir o pagamento."
            PagamentoDaEntrega.EM_ABERTO ->
                "A estadia tem cobrança em aberto: receba pela tela de saída antes de liberar sem ticket."
            else -> null
        }
        if (impedimento != null) return atual.copy(erro = impedimento)

        // A failed save stops here, so the delivery is never called without a registered release.
        val liberacao = when (val gravada = gravar()) {
            is Gravacao.Feita -> gravada.liberacao
            is Gravacao.Falhou -> return atual.copy(erro = gravada.mensagem)
        }

        return when (val entrega = entregas.entregar(pedido.pedidoId, pedido.estadiaId, ValidacaoDaEntrega.SEM_TICKET, pagamento)) {
            is ResultadoDaEntrega.Feita ->
                atual.copy(liberacao = liberacao, concluida = entrega.mensagem)

            is ResultadoDaEntrega.NaoGravada ->
                // A liberação já gravada fica na edição: tentar de novo reaproveita o registro.
                atual.copy(erro = entrega.mensagem, liberacao = liberacao)
        }
    }

    private sealed interface Gravacao {
        class Feita(val liberacao: LiberacaoSemTicket) : Gravacao
        class Falhou(val mensagem: String) : Gravacao
    }

    /** Guarda as fotos e registra a liberação; só põe as fotos na fila de envio depois do registro. */
    private suspend fun gravarLiberacao(
        atual: EdicaoDaLiberacao,
        fotosConferidas: Conferencia.Completa
    ): Gravacao {
        val liberacao = try {
            // The photos are first marked as not concluded. If saving stops partway, the warning
            // stays with what was stored.
            fotos.atualizarLiberacao(naoConcluida)
            LiberacaoSemTicket(
                id = liberacaoId,
                estadiaId = pedido.estadiaId,
                documento = atual.documento,
                numeroDoDocumento = atual.numeroDoDocumento.trim(),
                fotoDoDocumento = guardar(
                    DocumentoFotografado.DOCUMENTO,
                    fotosConferidas.fotoDoDocumento
                ),
                numeroDoCrlv = atual.numeroDoCrlv.trim(),
                fotoDoCrlv = guardar(DocumentoFotografado.CRLV, fotosConferidas.fotoDoCrlv)
            ).also { fotos.atualizarLiberacao(prontaParaEnviar) }
        } catch (_: IOException) {
            return Gravacao.Falhou("Não foi possível guardar as fotos no aparelho. Tente de novo.")
        }

        val registrada = try {
            // A false result means the record was refused; the message presents this as the
            // vehicle no longer being in the yard.
            registro.registrar(liberacao, agora())
        } catch (_: PowerSyncException) {
            return naoRegistrada("Não foi possível gravar no aparelho. Tente de novo.")
        }
        if (!registrada) {
            return naoRegistrada("Este veículo não está mais no pátio.")
        }
        // The photos are queued for upload only after the record exists, so an unregistered
        // release never uploads.
        envioDasFotos.guardar(prontaParaEnviar)
        return Gravacao.Feita(liberacao)
    }

    private fun naoRegistrada(mensagem: String): Gravacao {
        // Reverts the stored mark to not concluded after photos were marked ready. A failure to
        // write the mark is ignored so the original message still reaches the operator.
        guardarSeDer { fotos.atualizarLiberacao(naoConcluida) }
        return Gravacao.Falhou(mensagem)
    }

    private fun fotografar(
        documento: DocumentoFotografado,
        foto: FotoTirada,
        mudanca: (EdicaoDaLiberacao) -> EdicaoDaLiberacao
    ) {
        if (!editavel()) return
        // The form shows the photo as taken even if storing it fails. The bytes stay in memory and
        // are stored again when the release is saved.
        editar(mudanca)
        guardarSeDer {
            fotos.atualizarLiberacao(naoConcluida)
            // The key depends only on the document and the release id, so a retake is stored under
            // the same key.
            fotos.guardar(documento.chaveNa(liberacaoId), foto.jpeg)
        }
    }

    /**
     * Only IOException is swallowed; other exceptions still propagate.
     */
    private fun guardarSeDer(gravacao: () -> Unit) {
        // Uma falha ao gravar no aparelho aqui é ignorada: o fluxo segue.
        try {
            gravacao()
        } catch (_: IOException) {
            return
        }
    }

    private fun guardar(documento: DocumentoFotografado, foto: FotoTirada): FotoDaLiberacao {
        val chave = documento.chaveNa(liberacaoId)
        fotos.guardar(chave, foto.jpeg)
        // The hash is taken from the same bytes that were stored, so the upload can be matched
        // against it.
        return FotoDaLiberacao(chave, Sha256.hex(foto.jpeg))
    }

    private fun mostrarErro(erro: String?) =
        edicao.update { it.copy(erro = erro) }

    /** Só edita enquanto não está gravando nem há liberação registrada; limpa o erro. */
    private fun editar(mudanca: (EdicaoDaLiberacao) -> EdicaoDaLiberacao) {
        if (!editavel()) return
        // Any successful edit clears the shown error.
        edicao.value = mudanca(edicao.value).copy(erro = null)
    }

    private fun editavel(): Boolean {
        val atual = edicao.value
        // A registered release locks the form, so a retry sends exactly what was recorded.
        return !atual.gravando && atual.liberacao == null
    }
}
