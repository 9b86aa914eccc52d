/*
 * Implements ProtecaoDosDados with Windows DPAPI through JNA, binding the protected bytes to the
 * signed-in user. CRYPTPROTECT_UI_FORBIDDEN forbids any prompt.
 */
package com.normetra.windows.cifra

import com.normetra.windows.MontagemForaDaCobertura
import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

/**
 * Description string stored with each protected blob.
 */
private const val DESCRICAO = "Dados do Normetra"

/** A DPAPI protegendo por usuário, sem senha e sem interface. Windows apenas. */
@MontagemForaDaCobertura
object ProtecaoDpapi : ProtecaoDosDados {
    override fun proteger(dados: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(dados, null, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, DESCRICAO, null)

    override fun desproteger(protegidos: ByteArray): ByteArray =
        Crypt32Util.cryptUnprotectData(protegidos, null, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null)
}
