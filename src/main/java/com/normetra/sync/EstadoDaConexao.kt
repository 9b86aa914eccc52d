package com.normetra.sync

/**
 * O estado da conexão, ditado como a situação do sync manda.
 */
public sealed interface EstadoDaConexao {
    /** O rótulo curto do estado. */
    public val rotulo: String

    /** O aviso de uma linha, ou `null` quando não há nada a avisar. */
    public val aviso: AvisoDeConexao?

    /** Conectado, sem pendentes e sem nada sendo enviado ou recebido. */
    public data object Online : EstadoDaConexao {
        override val rotulo: String = "Online"
        override val aviso: AvisoDeConexao? = null
    }

    /**
     * Sem conexão: o aparelho opera sozinho e guarda os [pendentes] até poder enviá-los.
     */
    public data class Offline(val pendentes: Int) : EstadoDaConexao {
        /**
         * Zero pending gives just "Offline", and 3 gives "Offline · 3 aguardando envio".
         */
        override val rotulo: String get() = if (pendentes == 0) TITULO else "$TITULO · $pendentes aguardando envio"
        override val aviso get() = AvisoDeConexao(
            titulo = TITULO,
            linha = when {
                pendentes == 0 -> "Este aparelho opera sozinho. As entradas ficam guardadas aqui."
                else -> "Este aparelho opera sozinho. ${EstadoDaConexao.registros(pendentes)} aguardando envio."
            },
        )

        private companion object {
            /** O rótulo E o título do [aviso]: a cabeça da faixa é o próprio estado. */
            const val TITULO = "Offline"
        }
    }

    /** Conectado, com pendentes ou com dados sendo enviados ou recebidos. */
    public data class Sincronizando(val pendentes: Int) : EstadoDaConexao {
        override val rotulo: String get() = if (pendentes == 0) TITULO else "$TITULO · $pendentes pendentes"
        override val aviso get() = AvisoDeConexao(
            titulo = TITULO,
            linha = when {
                // With zero pending, this state comes only from the uploading or downloading
                // flags.
                pendentes == 0 -> "Recebendo os dados da unidade."
                else -> "Enviando ${EstadoDaConexao.registros(pendentes)}. Não feche o app."
            },
        )

        private companion object {
            const val TITULO = "Sincronizando"
        }
    }

    public companion object {
        /** A classificação — onde a situação do sync vira um dos estados acima. */
        public fun de(situacao: SituacaoDoSync, pendentes: Int): EstadoDaConexao = when {
            // Disconnection is checked first, so a disconnected device with pending items or
            // transfers is Offline, never Sincronizando.
            !situacao.conectado -> Offline(pendentes)
            // With zero pending, a connected device is still Sincronizando while uploading or
            // downloading, and is Online only when all three are quiet.
            pendentes > 0 || situacao.enviando || situacao.recebendo -> Sincronizando(pendentes)
            else -> Online
        }

        /**
         * Only exactly 1 is singular, so 0 gives "0 registros".
         */
        public fun registros(quantidade: Int): String =
            if (quantidade == 1) "1 registro" else "$quantidade registros"
    }
}
