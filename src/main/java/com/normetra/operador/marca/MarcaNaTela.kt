package com.normetra.operador.marca

import com.normetra.dominio.CoresDaRede

/** O que a tela mostra: o nome da rede, o logo de cada tema e as cores. NORMETRA não leva nome nem logo e usa SEM_CORES. */
class MarcaNaTela(
    val nomeDaRede: String?,
    val logoClaro: ByteArray?,
    val logoEscuro: ByteArray?,
    val cores: CoresDaRede = CoresDaRede.SEM_CORES,
) {
    val temLogo: Boolean get() = logoClaro != null || logoEscuro != null

    companion object {
        /**
         * Default brand with no name and no logos, so temLogo is false.
         */
        val NORMETRA = MarcaNaTela(null, null, null)
    }
}
