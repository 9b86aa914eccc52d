package com.normetra.operador.impressao.redelocal

/**
 * Um Windows encontrado na rede local, com seu [id] e seu [nome].
 */
public class WindowsDaRedeLocal(
    public val id: String,
    public val nome: String,
)
