package com.normetra.operador.vistoria

/** Um envio guardado na fila. */
sealed interface EnvioGuardado {
    /**
     * Finds this item in the queue, as in EnvioDeVistoriaGuardada.enviar.
     */
    val chave: String
    val estadiaId: String
    val placa: String?
    val tipo: TipoDeEnvio
    /**
     * enviadas counts against totalDeFotos, so the two together give progress, such as 2 of 5.
     */
    val totalDeFotos: Int
    val enviadas: Int
    val titulo: String
    val naoEnviada: String?

    /** A vistoria e a situação em que ela parou, se houver. */
    val daVistoria: EstadiaDaVistoria?
    val parada: SituacaoDaVistoria?
}

/** Prefixo da chave de uma liberação guardada. */
const val PREFIXO_DA_LIBERACAO = "liberacao-"

/** Aviso de uma liberação sem ticket que não foi concluída. */
const val LIBERACAO_NAO_CONCLUIDA =
    "Liberação sem ticket não concluída: as fotos ficaram guardadas neste aparelho."

/** Aviso de fotos de uma liberação sem ticket recuperadas sem os dados dela. */
const val LIBERACAO_RECUPERADA =
    "Fotos de uma liberação sem ticket recuperadas neste aparelho, sem os dados da liberação: não serão enviadas."
