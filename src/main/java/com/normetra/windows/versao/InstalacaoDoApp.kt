package com.normetra.windows.versao

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Reconhece o layout de uma instalação do app:
 *
 *     app/
 *       lib/normetra.jar
 *       runtime/                  ← java.home em uso
 *
 * Só reconhece uma raiz quando o `java.home` em uso é o próprio `runtime/` do pacote e o
 * `lib/normetra.jar` existe ao lado. Fora disso, não há instalação reconhecida.
 */
class InstalacaoDoApp private constructor(val app: Path) {

    companion object {
        fun de(javaHome: Path): InstalacaoDoApp? {
            // The path is made absolute and normalized so that "." or ".." segments don't change
            // which names are compared.
            val runtime = javaHome.toAbsolutePath().normalize()
            // A filesystem root has no parent, so it is never an installation.
            val app = runtime.parent ?: return null
            return InstalacaoDoApp(app).takeIf {
                runtime.name == "runtime" && app.name == "app" &&
                    Files.isRegularFile(app.resolve("lib").resolve("normetra.jar"))
            }
        }
    }
}
