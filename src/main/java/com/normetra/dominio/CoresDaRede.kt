package com.normetra.dominio

/**
 * As cores da rede já preparadas para o tema claro e para o escuro. Uma cor que falta ou
 * não pôde ser lida sai nula em cada [CoresDoTema].
 */
data class CoresDaRede(
    val claro: CoresDoTema,
    val escuro: CoresDoTema,
) {
    /** O par a usar conforme o [escuro] (o tema do sistema). */
    fun doTema(escuro: Boolean): CoresDoTema = if (escuro) this.escuro else claro

    companion object {
        /** Cores de uma rede sem cor nenhuma. */
        val SEM_CORES: CoresDaRede = CoresDaRede(CoresDoTema.SEM_CORES, CoresDoTema.SEM_CORES)

        /** As duas cores da rede, lidas e preparadas para cada tema. */
        fun de(
            primaria: String?,
            secundaria: String?,
        ): CoresDaRede {
            // Read once for both themes, so an unreadable colour is null in both.
            val corPrimaria = CorRgb.ler(primaria)
            val corSecundaria = CorRgb.ler(secundaria)

            // Only comoTexto depends on the theme; the text, hover and pressed versions come out
            // the same in both.
            fun noTema(tema: TemaDasCores): CoresDoTema {
                val primaria = corPrimaria?.let { aplicar(it, tema) }
                val secundaria = corSecundaria?.let { aplicar(it, tema) }
                return CoresDoTema(primaria, secundaria)
            }

            return CoresDaRede(
                claro = noTema(TemaDasCores.CLARO),
                escuro = noTema(TemaDasCores.ESCURO),
            )
        }

        /** Todas as versões de [cor] para [tema], cada uma para o seu papel. */
        private fun aplicar(
            cor: CorRgb,
            tema: TemaDasCores,
        ): CorDaRede {
            val texto = textoSobre(cor)
            // White text darkens the hover and pressed states toward black, and dark text lightens
            // them toward white. Blue (0,0,255) with black at 85 gives a hover of (0,0,217).
            val oposto = if (texto == CorRgb.BRANCO) CorRgb.PRETO else CorRgb.BRANCO
            // comoTexto throws if even the pure afastarCom colour fails AA on one of the
            // backgrounds.
            return CorDaRede(
                cor = cor,
                textoSobre = texto,
                hover = cor.misturar(oposto, PROPORCAO_NO_HOVER),
                pressionada = cor.misturar(oposto, PROPORCAO_PRESSIONADA),
                comoTexto = comoTexto(cor, tema),
            )
        }

        /**
         * A [cor] misturada aos poucos com [TemaDasCores.afastarCom], do original em diante, até
         * passar no AA sobre todos os fundos do [tema].
         */
        private fun comoTexto(
            cor: CorRgb,
            tema: TemaDasCores,
        ): CorRgb =
            (CEM_POR_CENTO downTo 0 step PASSO_DO_COMO_TEXTO)
                .map { cor.misturar(tema.afastarCom, it) }
                .first { candidata -> tema.fundos.all { candidata.passaNoAA(it) } }

        /** Branco ou o escuro, o que contrastar mais com [cor]; preto se esse não passar no AA. */
        private fun textoSobre(cor: CorRgb): CorRgb {
            // A tie goes to white.
            val melhor = if (cor.contraste(CorRgb.BRANCO) >= cor.contraste(CorRgb.ESCURO)) CorRgb.BRANCO else CorRgb.ESCURO
            // Black is returned without being checked again, so it may also fall short of AA.
            return if (cor.passaNoAA(melhor)) melhor else CorRgb.PRETO
        }
    }
}
