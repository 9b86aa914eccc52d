@file:JvmName("BancoLocalKt")

package com.normetra.sync

import com.powersync.encryption.Key
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/** O comprimento, em bytes, da chave do banco local. */
const val BYTES_DA_CHAVE_DO_BANCO = 32

/** A chave vazia: o banco local aberto sem cifra. */
val BANCO_SEM_CIFRA: Key = Key.Passphrase("")

private const val SUFIXO_DA_QUARENTENA = ".quarentena-"

/**
 * A chave com a qual o banco local é cifrado.
 *
 * A [Key.Passphrase] é só o modo de transporte: a frase são os bytes da chave escritos em hex.
 */
fun chaveDoBancoLocal(bytes: ByteArray): Key =
    Key.Passphrase(bytes.toHexString())

/** O instante em UTC na forma compacta `yyyyMMdd'T'HHmmss'Z'`, usada no nome do arquivo em quarentena. */
fun Instant.noNomeDaQuarentena(): String {
    // Converting to UTC keeps the name independent of the device's time zone, so the same instant
    // always yields the same suffix.
    val utc = toLocalDateTime(TimeZone.UTC)
    // Every field after the year is two digits, so names with four-digit years have fixed width
    // and sort chronologically as plain text.
    return "${utc.year}${doisDigitos(utc.month.number)}${doisDigitos(utc.day)}T" +
        "${doisDigitos(utc.hour)}${doisDigitos(utc.minute)}${doisDigitos(utc.second)}Z"
}
