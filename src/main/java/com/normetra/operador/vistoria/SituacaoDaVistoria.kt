package com.normetra.operador.vistoria

import com.normetra.operador.texto.quantidade

/**
 * A situação de uma vistoria, com a frase que as telas mostram para ela.
 */
sealed class SituacaoDaVistoria(
    /**
     * `true` enquanto o envio ainda está em andamento ou à espera: na fila,
     * enviando, tentando de novo ou aguardando conexão ou registro.
     */
    val pendente: Boolean = true,
) {
    /** A frase da situação; [offline] diz se o aparelho está sem conexão. */
    abstract fun texto(offline: Boolean, tipo: TipoDeEnvio = TipoDeEnvio.VISTORIA): String

    /** Foi salva com fotos faltando. */
    data class Incompleta(
        val fotos: Int,
        val posicoesFaltantes: List<String>,
    ) : SituacaoDaVistoria(pendente = false) {
        /** As posições faltantes como [PosicaoDaFoto]. */
        val posicoes: List<PosicaoDaFoto>
            get() = posicoesFaltantes.map(::PosicaoDaFoto)

        /** Uma linha só, com o rótulo padrão de cada posição faltante. */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            textoPelo(PosicaoDaFoto::rotulo)

        /** A mesma linha, com cada posição escrita por [rotulo]. */
        fun textoPelo(rotulo: (PosicaoDaFoto) -> String): String =
            "Vistoria incompleta · " + if (posicoesFaltantes.isEmpty()) {
                "nenhuma foto registrada"
            } else {
                "fotos que faltam: " + posicoes.joinToString(transform = rotulo)
            }
    }

    /** O envio terminou, com [fotos] fotos. */
    data class Enviada(val fotos: Int) : SituacaoDaVistoria(pendente = false) {
        /**
         * A finished send reads the same online and offline.
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            tipo.enviado + " · " + emFotos(fotos)
    }

    /** O envio não foi feito; [mensagem] diz o motivo. */
    data class NaoEnviada(val mensagem: String) : SituacaoDaVistoria(pendente = false) {
        /**
         * The message is appended as given, so an empty one leaves the line ending in ": ".
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            tipo.naoEnviado + ": " + mensagem
    }

    /** As fotos esperam conexão para subir. */
    data object AguardandoConexao : SituacaoDaVistoria(pendente = true) {
        /**
         * Both parameters are ignored, so every TipoDeEnvio gets the same phrase.
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String = AGUARDANDO_CONEXAO
        override fun toString(): String = "AguardandoConexao"
    }

    /** A vistoria espera o registro. */
    data object AguardandoEntrada : SituacaoDaVistoria(pendente = true) {
        /** Offline, a frase é a de aguardar conexão; online, a do registro. */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            if (offline) AGUARDANDO_CONEXAO else tipo.aguardandoRegistro

        override fun toString(): String = "AguardandoEntrada"
    }

    /**
     * O envio foi interrompido e será tentado de novo; [mensagem] diz o motivo.
     * Offline, a frase é a de aguardar conexão.
     */
    data class TentandoDeNovo(val mensagem: String) : SituacaoDaVistoria(pendente = true) {
        /**
         * The message sits between fixed text with no separator before "Tentando", so it should
         * end with its own punctuation. Offline hides the message entirely.
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            if (offline) AGUARDANDO_CONEXAO else "Envio interrompido: " + mensagem + " Tentando de novo em instantes."
    }

    /** Envio em curso: [registradas] de [total] fotos. */
    data class Enviando(val registradas: Int, val total: Int) : SituacaoDaVistoria(pendente = true) {
        /**
         * Unlike NaFila, this ignores offline, so progress stays visible without connection. With
         * registradas 2 and total 5, the line is "Enviando 2 de " followed by the count for 5.
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            "Enviando $registradas de ${emFotos(total)}"
    }

    /** As fotos estão na fila de envio. */
    data class NaFila(val fotos: Int) : SituacaoDaVistoria(pendente = true) {
        /**
         * Offline, the waiting phrase replaces the queue line, so the photo count is not shown.
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            if (offline) {
                AGUARDANDO_CONEXAO
            } else {
                tipo.naFila + " · " + emFotos(fotos)
            }
    }

    /** Rascunho salvo, ainda não enviado. */
    data class Rascunho(val fotos: Int) : SituacaoDaVistoria(pendente = false) {
        /**
         * The wording is fixed to a vistoria, and tipo and offline are ignored.
         */
        override fun texto(offline: Boolean, tipo: TipoDeEnvio): String =
            "Não enviada · rascunho com ${emFotos(fotos)}: abra e toque em Enviar vistoria"
    }
}

/** A frase comum às situações que esperam conexão. */
private const val AGUARDANDO_CONEXAO =
    "Aguardando conexão · as fotos estão guardadas no aparelho"

/** A quantidade de fotos, no singular ou no plural. */
private fun emFotos(quantas: Int) = quantidade(quantas, "foto", "fotos")
