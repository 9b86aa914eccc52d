package com.normetra.operador.vistoria

/**
 * Uma liberação guardada no aparelho que ainda não terminou de subir.
 */
data class LiberacaoGuardada(
    val liberacaoId: String,
    override val estadiaId: String,
    val unidadeId: String,
    val aparelhoId: String,
    override val placa: String?,
    /** Quais documentos já subiram. */
    val conferidas: Set<DocumentoFotografado> = emptySet(),
    override val naoEnviada: String? = null
) : EnvioGuardado {

    /**
     * Each release gets its own key from its id, e.g. id "42" gives "liberacao-42".
     */
    override val chave: String get() = "liberacao-$liberacaoId"
    override val tipo: TipoDeEnvio get() = TipoDeEnvio.LIBERACAO
    override val titulo: String get() = tipo.titulo

    /** Uma foto por documento. */
    override val totalDeFotos: Int get() = DocumentoFotografado.entries.size

    /**
     * Counts uploaded documents. With one photo per document this reaches totalDeFotos once every
     * document is in conferidas.
     */
    override val enviadas: Int get() = conferidas.size

    /**
     * A release is never tied to an inspection stay.
     */
    override val daVistoria: EstadiaDaVistoria? get() = null

    /**
     * Non-null only when naoEnviada holds a value.
     */
    override val parada: SituacaoDaVistoria?
        get() = naoEnviada?.let(SituacaoDaVistoria::NaoEnviada)
}
