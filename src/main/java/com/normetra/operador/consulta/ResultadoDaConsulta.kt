package com.normetra.operador.consulta

/**
 * Resultado de uma consulta: o veículo no pátio, se houver, o histórico a mostrar
 * na tela, a estadia encerrada, se houver, e um aviso opcional.
 */
data class ResultadoDaConsulta(
    val placa: String?,
    val noPatio: VeiculoNoPatio?,
    val historico: HistoricoNaTela,
    val encerrada: VeiculoEncerrado? = null,
    val aviso: String? = null,
) {
    /** Estadia do veículo no pátio ou, sem ele, a da estadia encerrada. */
    val estadiaId: String?
        get() = if (noPatio != null) noPatio.estadiaId else encerrada?.estadiaId

    /** Se a estadia (no pátio ou encerrada) emite recibo; falso quando não há nenhuma. */
    val emiteRecibo: Boolean
        get() = noPatio?.emiteRecibo ?: encerrada?.emiteRecibo ?: false

    /** A forma de pagamento é editável nas mesmas estadias que emitem recibo. */
    val editaFormaDePagamento: Boolean
        get() = emiteRecibo

    /** Operadores da visita atual, quando o histórico mostra visitas. */
    val operadores: OperadoresDaEstadia?
        get() = (historico as? HistoricoNaTela.Visitas)?.atual
}
