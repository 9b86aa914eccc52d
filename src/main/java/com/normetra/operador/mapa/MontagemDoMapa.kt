package com.normetra.operador.mapa

import com.normetra.dados.StatusDaEstadia
import com.normetra.dados.Timestamptz
import com.normetra.operador.patio.HorarioDaUnidade
import com.normetra.operador.saida.Permanencia
import com.normetra.operador.texto.OrdemNatural
import kotlin.time.Instant

private const val SEM_PERMANENCIA = "—"

// Estrutura + estadias -> o mapa da unidade: andares, setores de cada andar, vagas com seus
// ocupantes e a planta desenhada de cada andar.
class MontagemDoMapa(
    private val horario: HorarioDaUnidade,
    private val agora: () -> Instant,
) {
    fun montar(estrutura: EstruturaDoMapa, noPatio: Int): MapaDaUnidade {
        val setores = estrutura.setores.associateBy { it.id }
        val idsDosAndares = estrutura.andares.map { it.id }.toSet()

        // Vaga com `andar_id` morto cai em "Sem andar" em vez de sumir.
        val porAndar = estrutura.vagas.groupBy { vaga ->
            vaga.andarId?.takeIf { it in idsDosAndares } ?: ID_SEM_ANDAR
        }
        // Elements whose andarId matches no real andar are never looked up, so they are never
        // drawn.
        val elementos = estrutura.elementos.groupBy { it.andarId }

        // Real floors keep the order of estrutura.andares. Only setores and vagas are sorted.
        val reais = estrutura.andares.map { andar ->
            val vagas = porAndar[andar.id].orEmpty()
            val doAndar = setoresDo(vagas, setores)
            AndarDoMapa(andar.id, andar.nome, doAndar, desenho(andar, vagas, doAndar, elementos[andar.id].orEmpty()))
        }
        // The "Sem andar" floor is built without a drawing from desenho, because its vagas belong
        // to no planta. It exists only when some vaga fell into it.
        val semAndar = porAndar[ID_SEM_ANDAR]
            ?.let { AndarDoMapa(ID_SEM_ANDAR, SEM_ANDAR, setoresDo(it, setores)) }

        // "Sem andar" always comes after every real floor.
        return MapaDaUnidade(
            andares = reais + listOfNotNull(semAndar),
            andarInicialId = estrutura.andarInicial?.id,
            ocupacao = OcupacaoDaUnidade.de(estrutura, noPatio),
        )
    }

    /**
     * A planta do andar. Uma vaga sem geometria nao ganha um retangulo inventado.
     *
     * As vagas desenhadas referenciam o mesmo `VagaDoMapa` da lista de setores: o desenho nao e
     * uma segunda copia da vaga que poderia divergir.
     */
    private fun desenho(
        andar: AndarLocal,
        vagas: List<VagaLocal>,
        setores: List<SetorDoMapa>,
        elementos: List<ElementoLocal>,
    ): DesenhoDoAndar? {
        // Every vaga passed here also built the setores list, so getValue always finds its id.
        val noMapa = setores.flatMap { it.vagas }.associateBy { it.id }
        val desenhadas = vagas.mapNotNull { vaga ->
            vaga.geometria?.let { VagaDesenhada(vaga = noMapa.getValue(vaga.id), geometria = it) }
        }
        return DesenhoDoAndar.de(andar.planta, desenhadas, elementos)
    }

    // Setores conhecidos em ordem natural pelo nome; vagas sem setor (ou com setor desconhecido
    // sem grupo proprio) vao para "Sem setor" no fim.
    private fun setoresDo(vagas: List<VagaLocal>, setores: Map<String, SetorLocal>): List<SetorDoMapa> {
        // An unknown setorId maps to the same null key as a missing one, so both land in "Sem
        // setor".
        val grupos = vagas.groupBy { vaga -> vaga.setorId?.let(setores::get) }
        val reais = grupos
            .mapNotNull { (setor, doSetor) -> setor?.let { setor(it.nome, it.cor, doSetor) } }
            .sortedWith(compareBy(OrdemNatural) { it.nome })
        val semSetor = grupos[null]?.let { setor(SEM_SETOR, cor = null, it) }
        return reais + listOfNotNull(semSetor)
    }

    private fun setor(nome: String, cor: String?, vagas: List<VagaLocal>): SetorDoMapa = SetorDoMapa(
        nome = nome,
        cor = cor,
        vagas = vagas.sortedWith(compareBy(OrdemNatural) { it.codigo })
            .map { vaga(it, setor = nome) },
    )

    private fun vaga(vaga: VagaLocal, setor: String): VagaDoMapa {
        val ocupante = vaga.estadia?.let { estadia ->
            OcupanteDaVaga(
                estadiaId = estadia.id,
                placa = estadia.placa,
                entrada = horario.daEntrada(estadia.entradaEm),
                permanencia = permanencia(estadia.entradaEm),
                emiteRecibo = StatusDaEstadia.temBaixa(estadia.status) && !estadia.baixaNaEntrada,
                mensalista = estadia.mensalista,
            )
        }
        // Uma vaga com carro esta ocupada pela propria estadia. So sem ocupante se olha o `status`.
        val situacao = if (ocupante != null) {
            SituacaoDaVaga.OCUPADA
        } else {
            SituacaoDaVaga.doStatus(vaga.status)
        }
        return VagaDoMapa(
            id = vaga.id,
            codigo = vaga.codigo,
            setor = setor,
            tipo = TipoDaVaga.doValor(vaga.tipo),
            situacao = situacao,
            ocupante = ocupante,
            categoriasAceitas = vaga.categoriasAceitas,
        )
    }

    private fun permanencia(entradaEm: String): String {
        // An entry time that does not parse shows a dash instead of failing the whole map.
        val entrada = Timestamptz.ler(entradaEm) ?: return SEM_PERMANENCIA
        return Permanencia.texto(entrada, agora())
    }

    companion object {
        const val ID_SEM_ANDAR = "sem-andar"
        const val SEM_ANDAR = "Sem andar"
        const val SEM_SETOR = "Sem setor"
    }
}
