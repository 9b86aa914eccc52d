package com.normetra.dados

/** O verdadeiro do SQLite, guardado como `INTEGER 1`. */
private const val SIM = 1L
