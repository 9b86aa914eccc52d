package com.normetra.operador.marca

import com.normetra.auth.MarcaDaRede

/** Uma rede e a sua marca, como ficam guardadas. */
data class MarcaGuardada(
    val slug: String,
    val nome: String,
    val marca: MarcaDaRede,
)
