package com.normetra.windows

import com.normetra.windows.versao.CanalDeVersoes

// Referência que faz a troca de versão na hora.
internal fun trocarAgoraDe(versaoNova: CanalDeVersoes): () -> Unit =
    versaoNova::trocarAgora
