/*
 * Builds one profile's secret-handling objects from a system name and a folder: the preferences
 * file, the scanner over its secrets, the store-backed key protection, and the cifrador and
 * preparation that use that protection. Property initializers run top to bottom, so protecao
 * exists before cifrador and preparacao receive it.
 */
package com.normetra.windows.cifra

import com.normetra.windows.MontagemForaDaCobertura
import com.normetra.windows.perfil.PreferenciasEmArquivo
import com.normetra.windows.sistema.ProcessoDoSistema
import com.normetra.windows.sistema.SistemaOperacional
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

@MontagemForaDaCobertura
class SegredosDoPerfil(nomeDoSistema: String, pasta: Path) {

    private val sistema = SistemaOperacional.de(nomeDoSistema)

    val preferencias: PreferenciasEmArquivo =
        PreferenciasEmArquivo.doSistema(nomeDoSistema, pasta.resolve(ARQUIVO_DE_PREFERENCIAS))

    private val segredos = SegredosNasPreferencias(preferencias)
    private val comando = ProcessoDoSistema(2.minutes)

    private val protecao = ProtecaoPorChaveDoCofre(
        cofre = CofreDaChave.doSistema(sistema, comando),
        temDadosCifrados = segredos::temCifrados,
    )

    val cifrador: CifradorDpapi = CifradorDpapi.doSistema(nomeDoSistema, ProtecaoDpapi, protecao)

    val preparacao = PreparacaoDoCofre(sistema, protecao, segredos)
}
