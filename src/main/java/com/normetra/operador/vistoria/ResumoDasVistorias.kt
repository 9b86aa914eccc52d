package com.normetra.operador.vistoria

/**
 * A fila como ela é por fora: o texto do aviso e as vistorias separadas
 * por situação.
 *
 * Função pura do snapshot da [FilaDeVistorias].
 */
data class ResumoDasVistorias(
    val texto: String?,
    val naoEnviadas: List<VistoriaNaFila>,
    /** Enviadas sem todas as posições. */
    val incompletas: List<VistoriaNaFila> = emptyList(),
    /** Esboços que pararam na metade. */
    val rascunhos: List<VistoriaNaFila> = emptyList(),
) {
    companion object {
        val VAZIO = ResumoDasVistorias(
            texto = null,
            naoEnviadas = emptyList(),
        )

        fun de(vistorias: Collection<VistoriaNaFila>, offline: Boolean): ResumoDasVistorias {
            val naFila = vistorias.filter { it.situacao.pendente }
            // all() is true on an empty list, but the text is null then anyway; any other type in
            // the queue makes it "envios de fotos".
            val oQue = if (naFila.all { it.tipo == TipoDeEnvio.VISTORIA }) {
                "vistorias"
            } else {
                "envios de fotos"
            }
            val texto = when {
                naFila.isEmpty() -> null
                // Uma só: o texto da própria vistoria.
                naFila.size == 1 -> naFila.single().texto(offline)
                else -> buildString {
                    // Example: three pending while offline give "3 vistorias na fila de envio ·
                    // Aguardando conexão".
                    append("${naFila.size} $oQue na fila de envio")
                    if (offline) append(" · Aguardando conexão")
                }
            }
            // These lists split the whole collection by situation, not only the pending entries
            // counted for the text.
            return ResumoDasVistorias(
                texto = texto,
                naoEnviadas = vistorias.filter { it.situacao is SituacaoDaVistoria.NaoEnviada },
                incompletas = vistorias.filter { it.situacao is SituacaoDaVistoria.Incompleta },
                rascunhos = vistorias.filter { it.situacao is SituacaoDaVistoria.Rascunho },
            )
        }
    }
}
