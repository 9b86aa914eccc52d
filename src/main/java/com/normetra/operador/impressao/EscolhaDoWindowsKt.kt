/*
 * Declares two private string constants, named for a chosen computer's id and name.
 */
@file:JvmName("EscolhaDoWindowsKt")

package com.normetra.operador.impressao

private const val CHAVE_ID = "windows_escolhido_id"
private const val CHAVE_NOME = "windows_escolhido_nome"
