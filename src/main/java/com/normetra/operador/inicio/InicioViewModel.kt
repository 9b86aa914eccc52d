/*
 * Builds the home screen state from several data flows. The greeting, unit label and date are
 * computed once, at construction, in the unit's time zone. Two helper flows, a queue summary
 * driven by the clock and a cash register status, feed a five-way combine. That combine copies the
 * initial state with the latest values, and the result is shared eagerly from the given scope.
 * Upload warnings pass straight through, and dismissal goes back to the same object.
 */
package com.normetra.operador.inicio

import com.normetra.operador.caixa.CaixaDaOperacao
import com.normetra.operador.caixa.CaixaDoAparelho
import com.normetra.operador.caixa.ModoDoCaixa
import com.normetra.operador.fila.PedidoDaFila
import com.normetra.operador.fila.ResumoDaFila
import com.normetra.operador.mapa.EstruturaDoMapa
import com.normetra.operador.mapa.OcupacaoDaUnidade
import com.normetra.operador.patio.EstadiaNoPatio
import com.normetra.operador.patio.comDoisDigitos
import com.normetra.operador.sincronizacao.AvisoDoUpload
import com.normetra.operador.sincronizacao.AvisosDoUpload
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.operador.texto.nomeCurto
import com.normetra.operador.texto.palavrasDoNome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

class InicioViewModel(
    escopo: CoroutineScope,
    unidade: Unidade,
    operador: Flow<OperadorLocal?>,
    noPatio: Flow<List<EstadiaNoPatio>>,
    estrutura: Flow<EstruturaDoMapa>,
    caixa: Flow<CaixaDoAparelho?>,
    operacao: Flow<CaixaDaOperacao>,
    fila: Flow<List<PedidoDaFila>>,
    relogio: Flow<Instant>,
    private val avisosDoUpload: AvisosDoUpload,
    agora: () -> Instant,
) {
    /**
     * Evaluated only once, so the greeting and date stay fixed for this instance's lifetime. The
     * day list is indexed by isoDayNumber minus 1: a Wednesday (3) maps to index 2, "Quarta".
     */
    private val inicial: EstadoDoInicio = agora().toLocalDateTime(TimeZone.of(unidade.fusoHorario)).let { momento ->
        EstadoDoInicio(
            saudacao = saudacao(momento.hour),
            nome = null,
            iniciais = "",
            unidade = "${unidade.nome} · ${unidade.codigo}",
            data = DIAS_DA_SEMANA[momento.dayOfWeek.isoDayNumber - 1] +
                ", " + momento.day.comDoisDigitos() + "/" +
                momento.month.number.comDoisDigitos(),
        )
    }

    /**
     * Recomputed on each emission of either flow, so clock ticks refresh the summary even when the
     * queue is unchanged.
     */
    private val resumoDaFila =
        combine(fila, relogio, ResumoDaFila.Companion::de)

    /**
     * Pairs the mode with whether a register counts as open; which register is checked depends on
     * the mode.
     */
    private val caixaNaHome = combine(caixa, operacao) { doAparelho, atual ->
        when (atual.modo) {
            ModoDoCaixa.OPERADOR -> atual.modo to (doAparelho != null)
            ModoDoCaixa.UNIDADE -> atual.modo to (atual.caixa != null)
            // Without a register mode, the register is always reported as closed.
            ModoDoCaixa.SEM_CAIXA -> atual.modo to false
        }
    }

    /**
     * Combine emits only once all five sources have emitted, so until then subscribers see the
     * initial state, with a null name and empty initials.
     */
    val estado: StateFlow<EstadoDoInicio> = combine(
        operador, noPatio, estrutura, caixaNaHome, resumoDaFila,
    ) { pessoa, patio, mapa, (modoDoCaixa, aberto), pedidos ->
        val (nome, iniciais) = apresentacao(pessoa)
        val ocupacao = OcupacaoDaUnidade.de(mapa, patio.size)
        // When the unit has no spaces, free spaces show a dash and the map line shows a fixed
        // text. Otherwise the initial floor name, if present, is joined with the occupancy label.
        inicial.copy(
            nome = nome,
            iniciais = iniciais,
            noPatio = patio.size.toString(),
            livres = if (ocupacao.temVagas) ocupacao.livres.toString() else SEM_NUMERO,
            mapa = if (ocupacao.temVagas)
                listOfNotNull(mapa.andarInicial?.nome, ocupacao.rotulo).joinToString(" · ")
            else
                SEM_VAGAS,
            caixaAberto = aberto,
            modoDoCaixa = modoDoCaixa,
            fila = pedidos,
        )
    }.stateIn(escopo, SharingStarted.Eagerly, inicial)

    val avisos: StateFlow<List<AvisoDoUpload>> = avisosDoUpload.avisos

    /**
     * Delegates to the same object whose warnings feed avisos.
     */
    fun dispensar(aviso: AvisoDoUpload) = avisosDoUpload.dispensar(aviso)

    // Corte da saudação pela hora local da unidade.
    private fun saudacao(hora: Int): String = when (hora) {
        in INICIO_DA_MANHA until INICIO_DA_TARDE -> "Bom dia,"
        in INICIO_DA_TARDE until INICIO_DA_NOITE -> "Boa tarde,"
        else -> "Boa noite,"
    }

    /** Nome curto e iniciais pra saudação/avatar. Com mais de uma palavra no nome, o primeiro
     * nome e as iniciais da primeira e da última palavra; senão o nome curto (nome ou e-mail)
     * e as suas duas primeiras letras.
     */
    private fun apresentacao(operador: OperadorLocal?): Pair<String?, String> {
        // With words ["ana", "souza"], the name becomes "ana" and the initials "AS".
        val palavras = palavrasDoNome(operador?.nome)
        if (palavras.size > 1) {
            val nome = palavras.first()
            val iniciais = "${palavras.first().first()}${palavras.last().first()}".uppercase()
            return nome to iniciais
        }
        // A null operator, or no usable short name, yields a null name and empty initials; a
        // one-letter name yields a single initial.
        val completo = nomeCurto(operador?.nome, operador?.email) ?: return null to ""
        return completo to completo.take(LETRAS_DAS_INICIAIS).uppercase()
    }
}

private const val SEM_NUMERO = "—"

private const val SEM_VAGAS = "Sem vagas cadastradas"

private const val LETRAS_DAS_INICIAIS = 2

/**
 * Hours 5 to 11 give morning, 12 to 17 afternoon, and 18 to 4 wrap to night.
 */
private const val INICIO_DA_MANHA = 5

private const val INICIO_DA_TARDE = 12

private const val INICIO_DA_NOITE = 18

/** Indexado pelo dia da semana ISO (segunda = 1). */
private val DIAS_DA_SEMANA = listOf(
    "Segunda", "Terça", "Quarta", "Quinta", "Sexta", "Sábado", "Domingo",
)
