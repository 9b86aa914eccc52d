package com.normetra.operador.vistoria

/**
 * Uma vistoria feita e guardada no aparelho: as fotos, as avarias marcadas,
 * os dados preenchidos e o progresso do envio.
 *
 * Uma estadia pode ter várias vistorias; cada uma é identificada por
 * [chave], formada pelo id da estadia, o momento e a ocorrência.
 */
data class VistoriaGuardada(
    override val estadiaId: String,
    val unidadeId: String,
    val aparelhoId: String,
    override val placa: String?,
    val avarias: List<Avaria>,
    val fotos: List<FotoGuardada>,
    val progresso: ProgressoDoEnvio = ProgressoDoEnvio(),
    override val naoEnviada: String? = null,
    val dados: DadosDaVistoria = DadosDaVistoria(),
    val momento: MomentoDaVistoria = MomentoDaVistoria.ENTRADA,
    val ocorrencia: String? = null
) : EnvioGuardado {

    val chaveDaVistoria: ChaveDaVistoria
        get() = ChaveDaVistoria(estadiaId, momento, ocorrencia)

    override val chave: String get() = chaveDaVistoria.texto

    override val titulo: String get() = momento.titulo
    override val tipo: TipoDeEnvio get() = TipoDeEnvio.VISTORIA
    override val totalDeFotos: Int get() = fotos.size
    /**
     * Can fall below totalDeFotos after completadaCom removes redone positions from registradas.
     */
    override val enviadas: Int get() = progresso.registradas.size

    override val daVistoria: EstadiaDaVistoria
        get() = EstadiaDaVistoria(estadiaId, unidadeId, aparelhoId, placa, momento, ocorrencia)

    /** Se a vistoria parou, e o porquê que o operador vai ler. */
    override val parada: SituacaoDaVistoria? get() = naoEnviada?.let { SituacaoDaVistoria.NaoEnviada(it) }
        ?: incompleta()

    /** A vistoria fica incompleta quando a conclusão existe mas não foi concluída. */
    private fun incompleta(): SituacaoDaVistoria.Incompleta? =
        progresso.conclusao?.takeIf { !it.concluida }?.let {
            // Reached only when naoEnviada is null, so a send failure always takes precedence over
            // an incomplete conclusion.
            SituacaoDaVistoria.Incompleta(
                totalDeFotos,
                it.posicoesFaltantes
            )
        }

    /**
     * Junta as fotos de [nova] às [fotos] que o envio já tinha.
     *
     *  - foto de uma posição já conhecida substitui a antiga;
     *  - foto de uma posição nova é acrescentada ao fim;
     *  - as posições refeitas deixam de contar como registradas e a
     *    conclusão é descartada.
     */
    internal fun completadaCom(nova: VistoriaGuardada): VistoriaGuardada {
        // If nova repeats a position, the last of those photos is the one that replaces the old
        // photo.
        val novas = nova.fotos.associateBy { it.posicao }
        val antigas = fotos.map { it.posicao }.toSet()
        // Posições cujas fotos mudaram: qualquer registro anterior delas deixa de valer.
        val refeitas = nova.fotos.filter { it !in fotos }.map { it.posicao }.toSet()
        // Known positions keep their old order and new ones follow in nova's order: old A,B plus
        // new B2,C give A,B2,C.
        val todas = fotos.map { novas[it.posicao] ?: it } +
            nova.fotos.filter { it.posicao !in antigas }
        // Only fotos and progresso change; every other field stays from this instance, not from
        // nova.
        return copy(
            fotos = todas,
            progresso = progresso.copy(
                conclusao = null,
                registradas = progresso.registradas - refeitas
            )
        )
    }
}
