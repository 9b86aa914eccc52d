package com.normetra.auth

import com.normetra.dominio.CoresDaRede

/**
 * A marca da rede que o cliente guarda.
 *
 * Tudo nulo significa rede sem marca.
 *
 * @property logoClaro a variante para fundo claro
 * @property logoEscuro a variante para fundo escuro
 * @property corPrimaria cor primária
 * @property corSecundaria acento pareado com a primária
 */
data class MarcaDaRede(
    val logoClaro: String?,
    val logoEscuro: String?,
    val corPrimaria: String? = null,
    val corSecundaria: String? = null,
) {
    /** As cores da rede. */
    val cores: CoresDaRede get() = CoresDaRede.de(corPrimaria, corSecundaria)

    /** Tem o que baixar. */
    val temLogo: Boolean get() = urls.isNotEmpty()

    /** As variantes de logo presentes, clara antes da escura. */
    val urls: List<String> get() = listOfNotNull(logoClaro, logoEscuro)

    /**
     * Any instance with all four fields null equals SEM_MARCA, because data class equality
     * compares values. For it, temLogo is false and urls is empty.
     */
    companion object {
        /** Rede sem marca: vale tudo nulo, a instância sempre compartilhada. */
        val SEM_MARCA = MarcaDaRede(null, null)
    }
}
