package com.normetra.windows

import androidx.compose.ui.window.ApplicationScope

// Referência que encerra a aplicação.
internal fun sairDaAplicacaoDe(aplicacao: ApplicationScope): () -> Unit =
    aplicacao::exitApplication
