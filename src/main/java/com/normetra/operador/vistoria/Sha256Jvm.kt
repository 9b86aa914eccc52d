/*
 * Computes the SHA-256 digest of raw bytes via Java's MessageDigest.
 */
package com.normetra.operador.vistoria

import java.security.MessageDigest

/**
 * Each call gets a fresh MessageDigest, so calls share no state.
 */
fun plataformaSha256(dados: ByteArray): ByteArray =
    MessageDigest.getInstance(ALGORITMO).digest(dados)

private const val ALGORITMO = "SHA-256"
