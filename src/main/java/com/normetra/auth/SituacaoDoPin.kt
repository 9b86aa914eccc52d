package com.normetra.auth

/** A situação atual do PIN. */
enum class SituacaoDoPin { DISPONIVEL, BLOQUEADO, VENCIDO }
