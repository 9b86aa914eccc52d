package com.normetra.sync

import kotlin.uuid.Uuid

/**
 * Um aparelho da unidade, com a sua chave pública.
 */
public class Dispositivo(
    val id: Uuid,
    val unidadeId: Uuid,
    val nome: String,
    val tipo: TipoDeDispositivo,
    val modelo: String,
    val chavePublica: ByteArray,
)
