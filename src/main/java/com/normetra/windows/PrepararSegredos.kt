package com.normetra.windows

import com.normetra.windows.cifra.SegredosDoPerfil

// Prepara os segredos do perfil e diz se a preparação deu certo.
internal suspend fun prepararSegredos(segredos: SegredosDoPerfil): Boolean =
    segredos.preparacao.preparar()
