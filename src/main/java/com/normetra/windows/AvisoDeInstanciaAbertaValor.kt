package com.normetra.windows

import com.normetra.windows.ui.avisarQueJaEstaAberto

// Referência à função que avisa que o programa já está aberto.
internal val avisoDeInstanciaAberta: () -> Unit = ::avisarQueJaEstaAberto
