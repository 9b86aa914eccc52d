package com.normetra.auth

/**
 * A rede que acabou de ser confirmada e o que o login precisa dela.
 *
 * [marca] é o que sai colorido. Quando não vem, as telas assumem o [MarcaDaRede.SEM_MARCA].
 */
data class RedeParaLogin(
    val slug: String,
    val nome: String,
    val tenantId: String,
    val marca: MarcaDaRede = MarcaDaRede.SEM_MARCA,
)
