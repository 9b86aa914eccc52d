package com.normetra.windows.instancia

import com.normetra.windows.MontagemForaDaCobertura
import com.sun.jna.Native
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinUser

/**
 * Trava e janela no Windows: um mutex nomeado e a API de janelas, pela JNA.
 * Fica fora da cobertura.
 */
@MontagemForaDaCobertura
object InstanciaDoWindows : TravaDaMaquina, JanelaAberta {

    override fun pedir(): RespostaDaTrava {
        // Mutex no espaço de nomes global: visível a todas as sessões do computador.
        val criouHandle =
            Kernel32.INSTANCE.CreateMutex(null, false, NOME_DO_MUTEX) != null
        // The error is read right after CreateMutex, before another native call on this thread can
        // replace it.
        return InstanciaUnica.respostaDoMutex(criouHandle, Native.getLastError())
    }

    /** Acha a janela pela classe e pelo título e a põe na frente. */
    override fun trazerParaFrente(): Boolean {
        val usuario = User32.INSTANCE
        val janela = usuario.FindWindow(CLASSE_DA_JANELA, InstanciaUnica.TITULO_DA_JANELA)
            ?: return false
        val posicao = WinUser.WINDOWPLACEMENT()
        if (usuario.GetWindowPlacement(janela, posicao).booleanValue()
            && posicao.showCmd == WinUser.SW_SHOWMINIMIZED
        ) {
            // Minimizada: restaura antes de trazer para a frente.
            usuario.ShowWindow(janela, WinUser.SW_RESTORE)
        }
        // The result of SetForegroundWindow is ignored. Once the window is found, this returns
        // true even if Windows keeps the focus elsewhere.
        usuario.SetForegroundWindow(janela)
        return true
    }
}

private const val NOME_DO_MUTEX = "Global\\Normetra.Operador.InstanciaUnica"

/**
 * AWT registers its top-level frames under this window class. Together with the title, it picks
 * out the operator's window.
 */
private const val CLASSE_DA_JANELA = "SunAwtFrame"
