package com.normetra.windows.versao

/** Um manifesto que não merece confiança; o motivo diz por quê. */
class ManifestoRecusado(val motivo: String) : Exception(motivo)
