/*
 * Builds a live map of one parking unit by watching five PowerSync queries (floors, sectors,
 * spaces, map elements and the charges of monthly stays still in the yard) and merging their
 * latest results into one EstruturaDoMapa. Each watch turns its rows into local objects, and
 * combine emits only once all five have produced a result, then again whenever any of them
 * changes. Spaces come with at most one yard stay each, and a monthly stay is flagged
 * baixaNaEntrada when any of its charges yields true from cobrancaDaEntrada.
 */
package com.normetra.operador.mapa

import com.normetra.dados.TipoDaEstadia
import com.normetra.operador.patio.ESTADIA_NO_PATIO
import com.normetra.operador.patio.STATUS_NO_PATIO
import com.normetra.operador.saida.cobrancaDaEntrada
import com.powersync.PowerSyncDatabase
import com.powersync.db.SqlCursor
import com.powersync.db.getLong
import com.powersync.db.getLongOptional
import com.powersync.db.getString
import com.powersync.db.getStringOptional
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Le o desenho do estacionamento — andares, setores, vagas e elementos — do banco local, num [Flow] que reemite a
 * cada mudança gravada.
 */
class MapaLocal(private val banco: PowerSyncDatabase) {

    /** O desenho da unidade, recomputado a cada mudança em qualquer tabela que o compõe. */
    fun estrutura(unidadeId: String): Flow<EstruturaDoMapa> = combine(
        banco.watch(SQL_DOS_ANDARES, parameters = listOf(unidadeId)) { it.andar() },
        banco.watch(SQL_DOS_SETORES, parameters = listOf(unidadeId)) {
            SetorLocal(
                id = it.getString("id"),
                nome = it.getString("nome"),
                cor = it.getStringOptional("cor"),
            )
        },
        banco.watch(SQL_DAS_VAGAS, parameters = STATUS_NO_PATIO + unidadeId) { it.vaga() },
        banco.watch(SQL_DOS_ELEMENTOS, parameters = listOf(unidadeId)) { it.getString("id") to it.elemento() },
        banco.watch(SQL_DAS_COBRANCAS_DO_MENSALISTA, parameters = listOf(unidadeId) + STATUS_NO_PATIO) {
            // The boolean from cobrancaDaEntrada is what the combine block filters on; an
            // estadia_id with several charges enters comBaixa if any one of them yields true.
            it.getString("estadia_id") to cobrancaDaEntrada(it.getStringOptional("status"), it.getStringOptional("detalhamento"))
        },
    ) { andares, setores, vagas, elementos, cobrancas ->
        val comBaixa = cobrancas.filter { (_, isentaComBaixa) -> isentaComBaixa }.map { it.first }.toSet()
        // comABaixa runs after deduplication, so only the stay kept for each space is checked
        // against comBaixa; non-monthly stays always get false.
        val vagasSemRepeticao = vagas.distinctBy { it.id }.map { it.comABaixa(comBaixa) }
        EstruturaDoMapa(
            andares = andares,
            setores = setores,
            vagas = vagasSemRepeticao,
            // Elementos sem geometria legível ficam fora do desenho.
            elementos = elementos.mapNotNull { it.second },
        )
    }

    /** Marca a estadia de mensalista cuja cobrança está em [comBaixa]. */
    private fun VagaLocal.comABaixa(comBaixa: Set<String>): VagaLocal =
        copy(estadia = estadia?.let { it.copy(baixaNaEntrada = it.mensalista && it.id in comBaixa) })

    /**
     * planta is built only when both pixel dimensions are present, so a width of 1200 with a null
     * height gives a floor with no planta.
     */
    private fun SqlCursor.andar(): AndarLocal {
        val largura = getLongOptional("planta_largura_px")
        val altura = getLongOptional("planta_altura_px")
        return AndarLocal(
            id = getString("id"),
            nome = getString("nome"),
            nivel = getLong("nivel").toInt(),
            planta = if (largura != null && altura != null) Planta(largura.toInt(), altura.toInt()) else null,
        )
    }

    /**
     * When Geometria.ler returns null the whole element is null; its id still forms the pair's
     * first half, but mapNotNull in estrutura drops it.
     */
    private fun SqlCursor.elemento(): ElementoLocal? = geometria()?.let {
        ElementoLocal(
            id = getString("id"),
            andarId = getString("andar_id"),
            tipo = TipoDeElemento.doValor(getString("tipo")),
            rotulo = getStringOptional("rotulo"),
            geometria = it,
        )
    }

    /** A forma no mapa. */
    private fun SqlCursor.geometria(): Geometria? = Geometria.ler(
        posX = getStringOptional("pos_x"),
        posY = getStringOptional("pos_y"),
        largura = getStringOptional("largura"),
        altura = getStringOptional("altura"),
        angulo = getStringOptional("angulo"),
        poligono = getStringOptional("poligono"),
    )

    /**
     * A space with no yard stay comes from the LEFT JOIN with null stay columns, so estadia stays
     * null; unlike elements, a space with unreadable geometry is kept with null geometria.
     */
    private fun SqlCursor.vaga(): VagaLocal {
        val id = getString("id")
        val estadia = getStringOptional("estadia_id")?.let {
            // entrada_em and estadia_status are read as required strings, so they must be non-null
            // whenever estadia_id is.
            EstadiaNaVaga(
                id = it,
                placa = getStringOptional("placa"),
                entradaEm = getString("entrada_em"),
                status = getString("estadia_status"),
                mensalista = TipoDaEstadia.mensalista(
                    getStringOptional("estadia_tipo"),
                    getStringOptional("estadia_contrato_id"),
                ),
            )
        }
        return VagaLocal(
            id = id,
            andarId = getStringOptional("andar_id"),
            setorId = getStringOptional("setor_id"),
            codigo = getString("codigo"),
            tipo = getStringOptional("tipo"),
            status = getStringOptional("status"),
            estadia = estadia,
            categoriasAceitas = CategoriasAceitas.ler(getStringOptional("categorias_aceitas")),
            geometria = geometria(),
        )
    }
}

// O terreo e o nivel 0.
private const val NIVEL_DO_TERREO = 0

/**
 * Floors come back in ordem order, with nivel breaking ties; soft-deleted floors are excluded.
 */
private const val SQL_DOS_ANDARES = """
    SELECT id, nome, nivel, planta_largura_px, planta_altura_px FROM andares
    WHERE unidade_id = ? AND deleted_at IS NULL ORDER BY ordem, nivel
"""

/**
 * Joining andares also hides elements whose floor is soft-deleted, and created_at then id gives a
 * stable drawing order.
 */
private const val SQL_DOS_ELEMENTOS = """
    SELECT me.id, me.andar_id, me.tipo, me.rotulo, me.pos_x, me.pos_y, me.largura, me.altura, me.angulo, me.poligono
    FROM mapa_elementos me JOIN andares a ON a.id = me.andar_id
    WHERE a.unidade_id = ? AND a.deleted_at IS NULL AND me.deleted_at IS NULL
    ORDER BY me.created_at, me.id
"""

/**
 * With no ORDER BY, sectors arrive in whatever order SQLite returns them.
 */
private const val SQL_DOS_SETORES = "SELECT id, nome, cor FROM setores WHERE unidade_id = ? AND deleted_at IS NULL"

// Se sobrar mais de uma estadia em patio numa mesma vaga, fica a com entrada mais recente — o distinctBy em Kotlin
// fica com a primeira linha de cada vaga, então a ordem decide.
private val SQL_DAS_VAGAS = """
    SELECT v.id, v.andar_id, v.setor_id, v.codigo, v.tipo, v.status, v.categorias_aceitas, e.id AS estadia_id, e.placa, e.entrada_em, e.status AS estadia_status,
           e.tipo AS estadia_tipo, e.contrato_id AS estadia_contrato_id, v.pos_x, v.pos_y, v.largura, v.altura, v.angulo, v.poligono
    FROM vagas v
    LEFT JOIN estadias e ON e.vaga_id = v.id AND e.unidade_id = v.unidade_id AND e.$ESTADIA_NO_PATIO
    WHERE v.unidade_id = ? AND v.ativa = 1 AND v.deleted_at IS NULL
    ORDER BY v.id, e.entrada_em DESC
"""

/**
 * Parameters bind unidadeId first and then STATUS_NO_PATIO, following the placeholder order here;
 * SQL_DAS_VAGAS binds them the other way round because its yard condition sits in the JOIN, ahead
 * of the WHERE.
 */
private val SQL_DAS_COBRANCAS_DO_MENSALISTA = """
    SELECT c.estadia_id, c.status, c.detalhamento
    FROM cobrancas c JOIN estadias e ON e.id = c.estadia_id
    WHERE e.unidade_id = ? AND e.$ESTADIA_NO_PATIO AND e.tipo = '${TipoDaEstadia.MENSALISTA.valor}' AND e.contrato_id IS NOT NULL
"""
