package com.normetra.windows

// Lê uma variável de ambiente pelo nome.
internal val lerVariavelDeAmbiente: (nome: String) -> String? =
    { nome -> System.getenv(nome) }
