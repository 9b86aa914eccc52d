/*
 * Holds the user-facing wording for the printer-queue tab and the serial-port tab, chosen per
 * operating system. The empty-tab messages tell the user what to set up on that system so a
 * printer appears.
 */
package com.normetra.windows.impressao

import com.normetra.windows.sistema.SistemaOperacional

/**
 * Os dizeres de cada aba de impressão, conforme o sistema operacional: o título e a mensagem de quando a aba
 * está vazia.
 */
data class TextosDaImpressao(
    val filas: String,
    val semFilas: String,
    val portas: String,
    val semPortas: String,
) {
    companion object {
        /**
         * The when is an exhaustive expression over SistemaOperacional, so adding a new system
         * will not compile until it gets its own texts.
         */
        fun de(sistema: SistemaOperacional): TextosDaImpressao = when (sistema) {
            // On Windows, pairing over Bluetooth gives the printer an outgoing COM port, which is
            // why the empty ports tab sends the user to the Bluetooth settings.
            SistemaOperacional.WINDOWS -> TextosDaImpressao(
                filas = "Impressoras do Windows",
                semFilas = "Nenhuma impressora instalada no Windows. Instale o driver da Elgin, ligue a impressora " +
                    "pelo USB e busque de novo.",
                portas = "Portas COM",
                semPortas = "Nenhuma porta COM. Pareie a impressora nas configurações de Bluetooth do Windows; " +
                    "ela ganha uma porta COM de saída.",
            )

            // On macOS, queues come from the printers added in System Settings, and serial devices
            // come from a USB adapter or Bluetooth pairing.
            SistemaOperacional.MACOS -> TextosDaImpressao(
                filas = "Impressoras do macOS",
                semFilas = "Nenhuma impressora no macOS. Ligue a impressora pelo USB, adicione-a em Ajustes do " +
                    "Sistema, em Impressoras e Scanners, e busque de novo.",
                portas = "Portas seriais",
                semPortas = "Nenhuma porta serial. Ligue a impressora pelo adaptador USB ou pareie pelo Bluetooth " +
                    "nos Ajustes do Sistema e busque de novo.",
            )

            // On Linux, queues come from CUPS as raw, driverless queues. The \$ is escaped so the
            // text shows a literal $USER instead of Kotlin interpolating a variable.
            SistemaOperacional.LINUX -> TextosDaImpressao(
                filas = "Impressoras do Linux",
                semFilas = "Nenhuma impressora no CUPS. Instale o pacote cups, adicione a impressora como fila sem " +
                    "driver (raw) e busque de novo. Para administrar as filas, o usuário precisa do grupo lpadmin; " +
                    "em algumas distribuições, para imprimir, do grupo lp.",
                portas = "Portas seriais",
                semPortas = "Nenhuma porta serial em /dev/ttyUSB* ou /dev/ttyACM*. Ligue a impressora pelo USB e " +
                    "busque de novo. Para usar a porta, o usuário precisa do grupo dialout: sudo usermod " +
                    "-aG dialout \$USER, e entre de novo na sessão.",
            )

            // Other systems list nothing, just like SemFilas and SemPortas, so both messages send
            // the user to a network printer.
            SistemaOperacional.OUTRO -> TextosDaImpressao(
                filas = "Impressoras do computador",
                semFilas = "Este sistema não lista impressoras. Use a impressora na rede.",
                portas = "Portas seriais",
                semPortas = "Este sistema não lista portas seriais. Use a impressora na rede.",
            )
        }
    }
}
