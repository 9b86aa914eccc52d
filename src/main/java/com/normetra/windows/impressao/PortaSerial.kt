package com.normetra.windows.impressao

import kotlin.comparisons.compareBy

/**
 * Uma porta serial que uma impressora térmica pode estar usando.
 *
 * @property nome como o sistema chama a porta: "COM3" no Windows, o caminho
 *                de dispositivo (ex.: "/dev/cu.SLAB_USBtoUART") no Mac.
 */
data class PortaSerial(val nome: String, val bluetooth: Boolean) {

    companion object {

        /**
         * Monta as portas a partir do mapa do registro:
         * nome do dispositivo -> porta (ex.: "\Device\BthModem0" -> "COM4").
         */
        fun doRegistro(valores: Map<String, Any>): List<PortaSerial> =
            valores
                .mapNotNull { (dispositivo, porta) ->
                    (porta as? String)?.let {
                        // Non-string registry values are dropped. The sort below puts Bluetooth
                        // ports first, then orders by COM number, so COM10 comes after COM9; names
                        // without a number go last, by name.
                        PortaSerial(it, bluetooth = dispositivo.contains("BthModem", ignoreCase = true))
                    }
                }
                .sortedWith(compareBy({ !it.bluetooth }, { it.nome.removePrefix("COM").toIntOrNull() ?: Int.MAX_VALUE }, { it.nome }))
    }
}
