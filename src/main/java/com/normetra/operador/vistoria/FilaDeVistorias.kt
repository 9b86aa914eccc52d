package com.normetra.operador.vistoria

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val PREFIXO_LIBERACAO = "liberacao-"

private const val NAO_GUARDADA = "Não foi possível guardar as fotos no aparelho."

/** Roda a gravação sem deixar a falha de E/S escapar: não há a quem avisá-la. */
internal fun semFalhaDeGravacao(gravacao: () -> Unit) {
    try {
        gravacao()
    } catch (e: IOException) {
    }
}

/**
 * A fila de envio das vistorias e das liberações.
 *
 * Guarda em memória a situação de cada envio e grava no armazém numa única
 * coroutine, na ordem em que as gravações foram pedidas.
 */
class FilaDeVistorias(
    private val armazem: GuardaDeVistorias,
    private val agendador: AgendadorDeVistorias,
    private val envio: EnvioDaVistoria,
    private val escopo: CoroutineScope
) : FilaDaVistoria, FilaDasFotosDaLiberacao, EnvioDeVistoriaGuardada {

    private val _naFila = MutableStateFlow<Map<String, VistoriaNaFila>>(emptyMap())
    val naFila: StateFlow<Map<String, VistoriaNaFila>> = _naFila.asStateFlow()

    // Cada gravação entra numa fila e uma só coroutine as executa, na ordem em
    // que foram pedidas. A memória avança na hora; o arquivo, depois.
    private val gravacoes = Channel<() -> Unit>(Channel.UNLIMITED)

    init {
        escopo.launch {
            gravacoes.consumeEach { gravacao -> gravacao() }
        }
    }

    /** Quais vistorias estão na fila de envio, sem contar os rascunhos. */
    val chaves: Flow<Set<ChaveDaVistoria>> = _naFila.map { vistorias ->
        vistorias.filterValues { it.situacao !is SituacaoDaVistoria.Rascunho }.keys
            .mapNotNull { texto -> ChaveDaVistoria.ler(texto) }
            .toSet()
    }

    /** Grava fora do caminho de quem chama, na ordem em que foram pedidas. */
    private fun persistir(acao: () -> Unit) {
        // With unlimited capacity the send never suspends, so callers return at once and the write
        // runs later on the consumer coroutine.
        gravacoes.trySend(acao)
    }

    override fun situacao(chave: ChaveDaVistoria): Flow<SituacaoDaVistoria?> =
        _naFila.map { it[chave.texto]?.situacao }

    fun resumo(offline: Flow<Boolean>): Flow<ResumoDasVistorias> = combine(_naFila, offline) { vistorias, semInternet ->
        ResumoDasVistorias.de(vistorias.values, semInternet)
    }

    /** Se algum envio da fila ainda está pendente. */
    fun temPendente(): Boolean =
        _naFila.value.values.any { it.situacao.pendente }

    override fun guardar(vistoria: VistoriaGuardada, jpegs: Map<PosicaoDaFoto, ByteArray>) =
        guardarEAgendar(vistoria) {
            // O que já estava guardado para esta vistoria é completado com a nova.
            val existente = armazem.ler(vistoria.chaveDaVistoria)
            // With no stored entry the new inspection is used as is. Otherwise the stored one is
            // completed with it.
            val completa = if (existente == null) vistoria
                else existente.completadaCom(vistoria)
            armazem.guardar(completa, jpegs)
            completa
        }

    override fun guardar(liberacao: LiberacaoGuardada) =
        guardarEAgendar(liberacao) {
            armazem.atualizarLiberacao(liberacao)
            liberacao
        }

    override fun guardarFoto(rascunho: VistoriaGuardada, posicao: PosicaoDaFoto, jpeg: ByteArray) =
        gravarSeDer {
            armazem.guardarFoto(rascunho.chaveDaVistoria, posicao, jpeg)
            // The draft is written after its photo, and both run in one queued write.
            armazem.guardarRascunho(rascunho)
        }

    override fun guardarRascunho(rascunho: VistoriaGuardada) =
        gravarSeDer { armazem.guardarRascunho(rascunho) }

    override fun deixarComoRascunho(rascunho: VistoriaGuardada, jpegs: Map<PosicaoDaFoto, ByteArray>) {
        // Na fila como rascunho já na chamada; a gravação vem depois.
        mudar(rascunho, SituacaoDaVistoria.Rascunho(rascunho.fotos.size))
        persistir {
            try {
                for ((posicao, jpeg) in jpegs) {
                    armazem.guardarFoto(rascunho.chaveDaVistoria, posicao, jpeg)
                }
                armazem.guardarRascunho(rascunho)
            } catch (e: IOException) {
                mudar(rascunho, SituacaoDaVistoria.NaoEnviada(NAO_GUARDADA))
            }
        }
    }

    override fun rascunho(chave: ChaveDaVistoria): RascunhoDaVistoria? {
        val vistoria = armazem.lerRascunho(chave) ?: return null
        val fotos = armazem.fotos(vistoria) ?: return null
        return RascunhoDaVistoria(vistoria, fotos)
    }

    /** Grava na fila sem deixar a falha de gravação escapar. */
    private fun gravarSeDer(gravacao: () -> Unit) = persistir {
        semFalhaDeGravacao(gravacao)
    }

    private fun guardarEAgendar(guardado: EnvioGuardado, gravarOEnvio: () -> EnvioGuardado) {
        // A tela já avança, sem esperar a gravação.
        mudar(guardado, SituacaoDaVistoria.NaFila(guardado.totalDeFotos))
        // O envio só é agendado depois de gravado, na mesma rodada da fila.
        persistir {
            try {
                // The stored entry is completed before anything is scheduled. If it throws
                // IOException, the entry becomes NaoEnviada in memory and no send is scheduled.
                val gravado = gravarOEnvio()
                // This marks the entry again from what was actually written, because a merged
                // inspection can carry a different photo total than the one shown before the
                // write.
                mudar(gravado, SituacaoDaVistoria.NaFila(gravado.totalDeFotos))
                agendador.agendar(guardado.chave)
            } catch (e: IOException) {
                mudar(guardado, SituacaoDaVistoria.NaoEnviada(NAO_GUARDADA))
            }
        }
    }

    /** Recoloca na fila o que estava guardado e reagenda o que não parou. */
    fun retomar(): Job = escopo.launch {
        // Drafts are marked first. An entry with the same key from todas or liberacoes then
        // replaces it, since mudar keeps one entry per key.
        armazem.rascunhos().forEach {
            mudar(it, SituacaoDaVistoria.Rascunho(it.fotos.size))
        }
        (armazem.todas() + armazem.liberacoes()).forEach { guardado ->
            val parada = guardado.parada
            if (parada == null) {
                mudar(guardado, SituacaoDaVistoria.NaFila(guardado.totalDeFotos))
                agendador.agendar(guardado.chave)
            } else {
                mudar(guardado, parada)
            }
        }
    }

    fun descartar(chave: String) {
        // Só se descarta o que está não enviado, incompleto ou em rascunho.
        val situacao = _naFila.value[chave]?.situacao
        // A key not in the map yields a null situacao, which matches none of these types, so it
        // also returns without change.
        if (situacao !is SituacaoDaVistoria.NaoEnviada && situacao !is SituacaoDaVistoria.Incompleta
            && situacao !is SituacaoDaVistoria.Rascunho
        ) {
            return
        }
        // Memory drops the entry immediately; the stored copy is marked discarded later through
        // the write queue.
        _naFila.update { it - chave }
        gravarSeDer { guardarComoDescartado(chave) }
    }

    private fun guardarComoDescartado(chave: String) {
        // Any key that ChaveDaVistoria.ler rejects is treated as a liberação. removePrefix leaves
        // the key unchanged when the prefix is absent.
        val daVistoria = ChaveDaVistoria.ler(chave)
        if (daVistoria == null) {
            armazem.descartarLiberacao(chave.removePrefix(PREFIXO_LIBERACAO))
        } else {
            armazem.descartar(daVistoria)
        }
    }

    override suspend fun enviar(chave: String): ResultadoDoTrabalho {
        // Nothing stored for the key (already sent, discarded or unrecognised) ends the job as
        // done, so it is not retried.
        val guardado = ler(chave) ?: return ResultadoDoTrabalho.CONCLUIDO
        // A stored naoEnviada means a definitive failure was already recorded by desistir. The job
        // gives up here without trying the upload again.
        if (guardado.naoEnviada != null) return ResultadoDoTrabalho.DESISTIR
        var atual = guardado
        mudar(atual, SituacaoDaVistoria.Enviando(atual.enviadas, atual.totalDeFotos))
        // Cada avanço do envio é gravado e mostrado como "enviando".
        val resultado = enviarGuardado(atual) { novo ->
            atual = novo
            gravarSeDer { comAvanco(novo)?.let(::atualizar) }
            mudar(novo, SituacaoDaVistoria.Enviando(novo.enviadas, novo.totalDeFotos))
        }
        return when (resultado) {
            is ResultadoDoEnvio.Enviada -> {
                // The file is deleted while memory keeps the entry as Enviada. Only the in-memory
                // map still shows it.
                apagar(atual.chave)
                mudar(atual, SituacaoDaVistoria.Enviada(resultado.fotos))
                ResultadoDoTrabalho.CONCLUIDO
            }
            is ResultadoDoEnvio.Incompleta -> {
                mudar(atual, SituacaoDaVistoria.Incompleta(resultado.fotos, resultado.posicoesFaltantes))
                ResultadoDoTrabalho.CONCLUIDO
            }
            is ResultadoDoEnvio.Falhou -> falhou(atual, resultado)
        }
    }

    private fun ler(chave: String): EnvioGuardado? {
        val daVistoria = ChaveDaVistoria.ler(chave)
        return when {
            daVistoria != null -> armazem.ler(daVistoria)
            // A key that is neither a ChaveDaVistoria nor prefixed yields null, and enviar reports
            // it as done.
            chave.startsWith(PREFIXO_LIBERACAO) -> armazem.lerLiberacao(chave.removePrefix(PREFIXO_LIBERACAO))
            else -> null
        }
    }

    private fun apagar(chave: String) {
        val daVistoria = ChaveDaVistoria.ler(chave)
        if (daVistoria == null) {
            armazem.apagarLiberacao(chave.removePrefix(PREFIXO_LIBERACAO))
        } else {
            armazem.apagar(daVistoria)
        }
    }

    /**
     * Leva o avanço do envio para o que está guardado agora, sem desfazer o que foi completado
     * nem a desistência; `null` quando já não há nada guardado (enviado ou descartado).
     */
    private fun comAvanco(novo: EnvioGuardado): EnvioGuardado? {
        val armazenado = ler(novo.chave)
        return when {
            novo is VistoriaGuardada && armazenado is VistoriaGuardada -> armazenado.copy(progresso = novo.progresso)
            novo is LiberacaoGuardada && armazenado is LiberacaoGuardada -> armazenado.copy(conferidas = novo.conferidas)
            else -> null
        }
    }

    private fun atualizar(guardado: EnvioGuardado) {
        when (guardado) {
            is VistoriaGuardada -> armazem.atualizar(guardado)
            is LiberacaoGuardada -> armazem.atualizarLiberacao(guardado)
        }
    }

    private suspend fun enviarGuardado(
        guardado: EnvioGuardado,
        aoAvancar: (EnvioGuardado) -> Unit
    ): ResultadoDoEnvio {
        val resultado = when (guardado) {
            is VistoriaGuardada -> armazem.fotos(guardado)?.let { jpegs ->
                envio.enviar(guardado, jpegs) { aoAvancar(guardado.copy(progresso = it)) }
            }
            is LiberacaoGuardada -> armazem.fotosDaLiberacao(guardado)?.let { jpegs ->
                envio.enviar(guardado, jpegs) { aoAvancar(guardado.copy(conferidas = it)) }
            }
        }
        // Sem as fotos no aparelho, não há o que enviar.
        return resultado ?: ResultadoDoEnvio.Falhou(
            guardado.tipo.fotosSumiram,
            guardado.enviadas,
            MotivoDaFalha.DEFINITIVA
        )
    }

    private fun falhou(guardado: EnvioGuardado, falha: ResultadoDoEnvio.Falhou): ResultadoDoTrabalho {
        val situacao = when (falha.motivo) {
            MotivoDaFalha.SEM_CONEXAO -> SituacaoDaVistoria.AguardandoConexao
            MotivoDaFalha.ENTRADA_NAO_SUBIU -> SituacaoDaVistoria.AguardandoEntrada
            MotivoDaFalha.TEMPORARIA -> SituacaoDaVistoria.TentandoDeNovo(falha.mensagem)
            // The return skips the mudar below, since desistir sets NaoEnviada itself.
            MotivoDaFalha.DEFINITIVA -> return desistir(guardado, falha.mensagem)
        }
        mudar(guardado, situacao)
        return ResultadoDoTrabalho.TENTAR_DE_NOVO
    }

    private fun desistir(guardado: EnvioGuardado, mensagem: String): ResultadoDoTrabalho {
        val parado = when (guardado) {
            is VistoriaGuardada -> guardado.copy(naoEnviada = mensagem)
            is LiberacaoGuardada -> guardado.copy(naoEnviada = mensagem)
        }
        // The stop is persisted, so a later enviar for this key returns DESISTIR at the naoEnviada
        // check.
        atualizar(parado)
        mudar(guardado, SituacaoDaVistoria.NaoEnviada(mensagem))
        return ResultadoDoTrabalho.DESISTIR
    }

    /**
     * Each key holds one entry, so every change replaces the previous situation for that envio.
     */
    private fun mudar(guardado: EnvioGuardado, situacao: SituacaoDaVistoria) =
        _naFila.update {
            it + (guardado.chave to VistoriaNaFila(
                guardado.estadiaId,
                guardado.placa,
                situacao,
                guardado.tipo,
                guardado.chave,
                guardado.titulo,
                guardado.daVistoria,
            ))
        }
}
