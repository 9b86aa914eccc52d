package com.normetra.operador.vistoria

/**
 * Um item na fila de envio: uma vistoria ou outro [TipoDeEnvio].
 *
 * Sem [chave] informada, usa o [estadiaId]; sem [titulo], o do [tipo].
 */
data class VistoriaNaFila(
    val estadiaId: String,
    val placa: String?,
    val situacao: SituacaoDaVistoria,
    val tipo: TipoDeEnvio = TipoDeEnvio.VISTORIA,
    val chave: String = estadiaId,
    val titulo: String = tipo.titulo,
    /** Dados da vistoria em si, quando houver. */
    val vistoria: EstadiaDaVistoria? = null,
) {
    /**
     * A null placa prints as "sem placa"; the situacao text varies with both offline and tipo,
     * after a middle dot.
     */
    fun texto(offline: Boolean) =
        "$titulo ${placa ?: "sem placa"} \u00b7 ${situacao.texto(offline, tipo)}"
}
