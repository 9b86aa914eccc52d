package com.normetra.windows.impressao

import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.comparisons.compareBy
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

// A pasta padrão onde ficam os dispositivos.
internal val PASTA_DOS_DISPOSITIVOS: Path = Path.of("/dev")

// No Mac, só as portas "cu." são usadas para imprimir.
internal val PORTAS_DO_MAC = Regex("""cu\..+""")

// Esses passam pelo filtro e não servem para imprimir.
internal val PORTAS_DO_SISTEMA_NO_MAC =
    setOf("cu.Bluetooth-Incoming-Port", "cu.debug-console")

// Portas com "usb" no nome são adaptadores USB; as outras contam como Bluetooth.
internal val ADAPTADOR_USB_NO_MAC = Regex(""".*(usb|USB).*""")

// A impressora pode aparecer como ttyUSB0 ou ttyACM0.
internal val PORTAS_DO_LINUX = Regex("""tty(USB|ACM)\d+""")

/**
 * Appended after "Sem permissão para usar a porta <nome>: ".
 */
private const val AJUDA_DA_PERMISSAO_NO_MAC = "confira as permissões do dispositivo."
private const val AJUDA_DA_PERMISSAO_NO_LINUX =
    "adicione o usuário ao grupo dialout (sudo usermod -aG dialout \$USER) e entre de novo na sessão."

/**
 * As portas seriais que ficam como arquivos na pasta do dispositivo.
 *
 * Serve tanto ao Mac quanto ao Linux. Os dois expõem a porta como arquivo e só
 * diferem no nome que têm e em que permissão dá acesso a eles. É por isso que
 * quem monta [PortasDoDispositivo] diz as
 * regras que variam, em vez de cada sistema repetir a mesma leitura de pasta.
 */
class PortasDoDispositivo private constructor(
    private val pasta: Path,
    private val ehPorta: (String) -> Boolean,
    private val ehBluetooth: (String) -> Boolean,
    private val ajudaDaPermissao: String,
) : PortasSeriais {

    override fun listar(): List<PortaSerial> {
        // A missing folder yields an empty list instead of an error.
        if (!Files.isDirectory(pasta)) return emptyList()

        // The file name is used for matching, but nome keeps the full path (e.g. "/dev/ttyUSB0")
        // so abrir can open it directly. Bluetooth ports come first, then by path.
        return pasta.listDirectoryEntries()
            .filter { ehPorta(it.name) }
            .map { PortaSerial(nome = it.toString(), bluetooth = ehBluetooth(it.name)) }
            .sortedWith(compareBy({ !it.bluetooth }, { it.nome }))
    }

    /** Falha se a porta não existe ou se não há permissão para escrever nela. */
    override fun abrir(nome: String): OutputStream {
        val porta = Path.of(nome)
        // Checked first so a missing port gives a plain IOException, not the permission hint.
        if (!Files.exists(porta)) throw IOException("sem a porta $nome")

        // Checked before opening so the user gets the hint for their platform instead of a generic
        // open failure.
        if (!Files.isWritable(porta))
            throw PortaSemPermissao(
                "Sem permissão para usar a porta $nome: $ajudaDaPermissao",
            )

        return FileOutputStream(porta.toFile())
    }

    /**
     * The constructor is private, so these are the only two rule sets; pasta can point to another
     * folder.
     */
    companion object {

        /** As portas "cu." do Mac, sem as do sistema. */
        fun doMac(pasta: Path = PASTA_DOS_DISPOSITIVOS) = PortasDoDispositivo(
            pasta = pasta,
            ehPorta = { it.matches(PORTAS_DO_MAC) && it !in PORTAS_DO_SISTEMA_NO_MAC },
            ehBluetooth = { !it.matches(ADAPTADOR_USB_NO_MAC) },
            ajudaDaPermissao = AJUDA_DA_PERMISSAO_NO_MAC,
        )

        /** As portas ttyUSB e ttyACM do Linux. */
        fun doLinux(pasta: Path = PASTA_DOS_DISPOSITIVOS) = PortasDoDispositivo(
            pasta = pasta,
            ehPorta = PORTAS_DO_LINUX::matches,
            // No Linux nenhuma das portas listadas é tratada como Bluetooth.
            ehBluetooth = { false },
            ajudaDaPermissao = AJUDA_DA_PERMISSAO_NO_LINUX,
        )
    }
}
