package com.normetra.operador.impressao.redelocal

/**
 * O registro DNS-SD do servidor de impressão na rede local.
 *
 * É puro: qual tipo se anuncia, o que vai no texto do anúncio e como se lê o Windows id de um
 * registro visto na rede.
 */
object AnuncioDaRedeLocal {
    /** O tipo de serviço anunciado. */
    const val TIPO: String = "_normetra-impressao._tcp"

    /** O domínio de onde o serviço é anunciado — a rede local. */
    const val DOMINIO: String = "local."

    /** A chave do texto do anúncio com a versão do formato. */
    const val CHAVE_DA_VERSAO: String = "v"

    /** A chave do texto do anúncio com o Windows id. */
    const val CHAVE_DO_ID: String = "id"

    /** A chave do texto do anúncio que diz em qual unidade o Windows opera. */
    const val CHAVE_DA_UNIDADE: String = "unidade"

    /** O formato em que este anúncio é lido: Windows id e unidade no texto. */
    const val VERSAO: String = "1"

    /** O texto do anúncio: versão, Windows id e unidade. */
    fun txt(
        windowsId: String,
        unidadeId: String,
    ): Map<String, String> =
        mapOf(
            CHAVE_DA_VERSAO to VERSAO,
            CHAVE_DO_ID to windowsId,
            CHAVE_DA_UNIDADE to unidadeId,
        )

    /**
     * O Windows id de um anúncio visto na rede, ou `null` se ele não é da versão lida aqui ou vem
     * sem id.
     */
    fun windowsDoTxt(txt: Map<String, String>): String? = txt[CHAVE_DO_ID]?.takeIf { txt[CHAVE_DA_VERSAO] == VERSAO && it.isNotEmpty() }
}
