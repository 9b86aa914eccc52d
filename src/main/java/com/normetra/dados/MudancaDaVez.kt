package com.normetra.dados

/** O que aconteceu ao tentar mudar a vez. */
enum class MudancaDaVez {
    /** A mudança foi feita. */
    FEITA,

    /** A mudança não foi feita por estar fora da vez. */
    FORA_DA_VEZ,
}
