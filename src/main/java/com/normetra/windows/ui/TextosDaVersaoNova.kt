package com.normetra.windows.ui

import com.normetra.windows.versao.EstadoDaVersaoNova

/**
 * As frases do Normetra sobre a atualização automática, em português claro.
 * Saem do estado e mandam fazer uma coisa só no caminho mais curto.
 */
object TextosDaVersaoNova {

    /** Rótulo do passo-a-passo para liberar o Normetra no Windows. */
    const val COMO_LIBERAR =
        "Como liberar o Normetra no Windows"

    /** A observação curta enquanto se procura versão nova. */
    const val PROCURANDO = "Procurando versão nova…"

    /**
     * O aviso que nasce quando uma versão nova fica pronta, ou quando uma troca
     * não aconteceu.
     *
     * Null enquanto não há o que avisar, inclusive enquanto a versão nova ainda
     * está baixando.
     */
    fun aviso(estado: EstadoDaVersaoNova): AvisoDaVersaoNova? = when (estado) {
        is EstadoDaVersaoNova.Pronta -> AvisoDaVersaoNova(
            titulo = "Versão ${estado.versao} pronta",
            texto = "O Normetra fecha, troca de versão e abre de novo em " +
                "menos de um minuto. O que já foi registrado fica guardado.",
            rotulo = "Reiniciar e atualizar",
            erro = false,
        )

        is EstadoDaVersaoNova.NaoTrocou -> AvisoDaVersaoNova(
            titulo = "A versão ${estado.versao} não foi instalada",
            texto = estado.motivo,
            rotulo = "Tentar de novo",
            erro = true,
        )

        else -> null
    }

    /**
     * A tela cheia quando a atualização é obrigatória. Estados transitórios não
     * têm botão — só dizem o que está acontecendo.
     */
    fun naTelaObrigatoria(estado: EstadoDaVersaoNova): VersaoNaTela = when (estado) {
        // Desligada has no acao or alvo, so nothing on the screen can move it forward.
        // precisaDeVoce marks that only a person can act.
        EstadoDaVersaoNova.Desligada -> VersaoNaTela(
            texto = "Este computador não se atualiza sozinho: peça ao responsável " +
                "o instalador da versão nova do Normetra.",
            comPassoAPasso = true,
        )

        // EmDia on the mandatory screen is not "up to date". An update is required but none is
        // published, so the only action is PROCURAR.
        EstadoDaVersaoNova.EmDia -> VersaoNaTela(
            texto = "Ainda não há versão nova publicada para este computador. " +
                "Fale com o responsável pela rede.",
            rotulo = "Procurar de novo",
            acao = AcaoDaVersaoNova.PROCURAR,
        )

        is EstadoDaVersaoNova.Baixando -> VersaoNaTela(
            texto = "Baixando a versão ${estado.versao}: ${estado.percentual}%",
            ocupado = true,
        )

        is EstadoDaVersaoNova.Pronta -> VersaoNaTela(
            texto = "A versão ${estado.versao} está pronta.",
            rotulo = "Atualizar agora",
            acao = AcaoDaVersaoNova.TROCAR,
        )

        is EstadoDaVersaoNova.Trocando -> VersaoNaTela(
            texto = "Atualizando para a versão ${estado.versao}…",
            ocupado = true,
        )

        is EstadoDaVersaoNova.NaoTrocou -> VersaoNaTela(
            texto = estado.motivo,
            rotulo = "Tentar de novo",
            acao = AcaoDaVersaoNova.TROCAR,
            comPassoAPasso = true,
        )

        is EstadoDaVersaoNova.NaoBaixou -> VersaoNaTela(
            texto = estado.motivo,
            rotulo = "Procurar de novo",
            acao = AcaoDaVersaoNova.PROCURAR,
        )
    }

    /**
     * A frase mostrada durante a troca, antes de o Normetra abrir de novo.
     */
    fun naTroca(estado: EstadoDaVersaoNova.Trocando): String =
        "Atualizando o Normetra para a versão ${estado.versao}. Ele abre sozinho em seguida."

    /**
     * A linha do painel, em uma frase só — versão instalada e o estado da
     * atualização juntos.
     */
    fun noPainel(estado: EstadoDaVersaoNova, instalada: String): VersaoNaTela {
        // Every branch starts with this prefix, so the installed version is always shown first.
        val texto = "Versão $instalada"
        // No else branch, so a new EstadoDaVersaoNova state must be handled here before this
        // compiles. Baixando, Trocando and NaoBaixou take their whole VersaoNaTela from
        // naTelaObrigatoria; copy changes only texto and keeps acao, alvo and ocupado. Example:
        // instalada "2.3" while Baixando "2.4" at 40 gives "Versão 2.3. Baixando a versão 2.4:
        // 40%".
        return when (estado) {
            // As on the mandatory screen, Desligada offers no action.
            EstadoDaVersaoNova.Desligada -> VersaoNaTela(
                texto = "$texto. Este computador não se atualiza sozinho.",
                comPassoAPasso = true,
            )

            // Unlike the mandatory screen, EmDia here means the installed version is the newest
            // one published.
            EstadoDaVersaoNova.EmDia -> VersaoNaTela(
                texto = "$texto, a mais nova publicada.",
                rotulo = "Procurar versão nova",
                acao = AcaoDaVersaoNova.PROCURAR,
            )

            is EstadoDaVersaoNova.Pronta -> VersaoNaTela(
                texto = "$texto. A versão ${estado.versao} está pronta.",
                rotulo = "Reiniciar e atualizar",
                acao = AcaoDaVersaoNova.TROCAR,
            )

            // Os estados de passagem reaproveitam a frase da tela obrigatória.
            is EstadoDaVersaoNova.Baixando,
            is EstadoDaVersaoNova.Trocando,
            is EstadoDaVersaoNova.NaoBaixou,
            -> naTelaObrigatoria(estado).let { it.copy(texto = "$texto. ${it.texto}") }

            is EstadoDaVersaoNova.NaoTrocou -> VersaoNaTela(
                texto = "$texto. A versão ${estado.versao} não foi instalada: " +
                    estado.motivo,
                rotulo = "Tentar de novo",
                acao = AcaoDaVersaoNova.TROCAR,
                comPassoAPasso = true,
            )
        }
    }
}
