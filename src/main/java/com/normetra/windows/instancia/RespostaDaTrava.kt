package com.normetra.windows.instancia

/**
 * O que a trava da máquina respondeu.
 */
enum class RespostaDaTrava {
    /**
     * Only COM_OUTRA_INSTANCIA stops the launch. Both other answers open the app.
     */
    OBTIDA,             // a trava é desta instância
    COM_OUTRA_INSTANCIA, // outra instância já tem a trava
    INDISPONIVEL,       // não foi possível verificar
}
