package com.normetra.ui

/**
 * Qual versão do logo desenhar, dados os logos disponíveis e o tema ligado.
 */
sealed interface VersaoDoLogo {
    /** O PNG e o fundo a desenhar atrás dele. */
    class Imagem(
        val png: ByteArray,
        val fundo: FundoDoLogo,
    ) : VersaoDoLogo

    /** Nenhuma imagem disponível: só o nome. */
    data object SoONome : VersaoDoLogo

    companion object {
        /**
         * Escolhe a variante que combina com o tema; sem ela, usa a outra
         * sobre uma pílula de contraste.
         */
        fun doTema(
            logoClaro: ByteArray?,
            logoEscuro: ByteArray?,
            temaEscuro: Boolean,
        ): VersaoDoLogo {
            // A variante que enxerga este fundo vem primeiro; a outra é a reserva.
            val doTema = if (temaEscuro) logoEscuro else logoClaro
            val doOutro = if (temaEscuro) logoClaro else logoEscuro

            // The theme's own variant wins whenever it is present, so a pill is drawn only as a
            // fallback. Example: a dark theme with only logoClaro gives Imagem(logoClaro,
            // PILULA_CLARA), and with neither logo the result is SoONome.
            return when {
                doTema != null -> Imagem(doTema, FundoDoLogo.NENHUM)

                // A reserva vem sobre uma pílula que contrasta com ela.
                doOutro != null -> Imagem(
                    doOutro,
                    if (temaEscuro) FundoDoLogo.PILULA_CLARA else FundoDoLogo.PILULA_ESCURA,
                )

                else -> SoONome
            }
        }
    }
}
