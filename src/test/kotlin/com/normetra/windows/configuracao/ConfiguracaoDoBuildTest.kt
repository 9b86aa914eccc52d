/*
 * Checks that build settings load from the bundled properties resource, and that environment
 * variables override single entries. Blank or non-https URLs come back as listed problems. The
 * Linux profile folder name follows the Firebase project id. ConfiguracaoDoBuild receives the
 * properties and a lookup function, here a map's get, so each test controls the variables it sees.
 */
package com.normetra.windows.configuracao

import com.normetra.operador.configuracao.ItemDeConfiguracao
import com.normetra.operador.configuracao.MotivoDoProblema
import com.normetra.operador.configuracao.ProblemaDeConfiguracao
import com.normetra.operador.configuracao.ResultadoDaConfiguracao
import com.normetra.windows.perfil.AmbienteDaPasta
import com.normetra.windows.perfil.PastaDoPerfil
import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ConfiguracaoDoBuildTest {

    /**
     * Reads the same resource the build ships, so expectations such as version 1.0.0 and the sync
     * endpoint follow its current values.
     */
    private fun propriedadesDoBuild() = Properties().apply {
        ConfiguracaoDoBuild::class.java.getResourceAsStream("/configuracao/normetra.properties")!!
            .reader(Charsets.UTF_8).use(::load)
    }

    @Test
    fun `le o recurso do build e a variavel de ambiente vale no lugar dele`() {
        val doRecurso = ConfiguracaoDoBuild.doRecurso()
        assertEquals("1.0.0", doRecurso.versaoDoApp)
        assertIs<ResultadoDaConfiguracao.Completa>(doRecurso.configuracao())

        val variaveis = mapOf(
            "NORMETRA_API_URL" to "https://api.outra.example",
            "NORMETRA_FIREBASE_PROJECT_ID" to "normetra-dev",
        )
        val build = ConfiguracaoDoBuild(propriedadesDoBuild(), variaveis::get)
        val completa = assertIs<ResultadoDaConfiguracao.Completa>(build.configuracao()).configuracao
        assertEquals("https://api.outra.example", completa.urlDaApi)
        // No variable overrides the sync endpoint, so it comes from the resource.
        assertEquals("https://sync.normetra.invalid", completa.endpointPowerSync)
        assertEquals("normetra-dev", completa.firebaseProjectId)
        // O applicationId vazio no recurso não conta: só o SDK do Firebase o usa.
        assertEquals(null, completa.firebaseApplicationId)
    }

    @Test
    fun `url vazia ou sem https deixa a configuracao incompleta`() {
        val propriedades = propriedadesDoBuild().apply { setProperty("normetra.api.url", "  ") }
        // The blank API URL from the properties counts as FALTA, and the http sync URL from the
        // environment counts as SEM_HTTPS. They are reported in the order asserted below.
        val build = ConfiguracaoDoBuild(propriedades, mapOf("NORMETRA_POWERSYNC_URL" to "http://sync.example")::get)

        val incompleta = assertIs<ResultadoDaConfiguracao.Incompleta>(build.configuracao())
        assertEquals(
            listOf(
                ProblemaDeConfiguracao(ItemDeConfiguracao.URL_DA_API, MotivoDoProblema.FALTA),
                ProblemaDeConfiguracao(ItemDeConfiguracao.ENDPOINT_POWERSYNC, MotivoDoProblema.SEM_HTTPS),
            ),
            incompleta.problemas,
        )
    }

    @Test
    fun `a pasta do perfil no Linux sai do projeto do build`() {
        val home = Files.createTempDirectory("home")
        try {
            // Resolves the project id after any override and passes it to PastaDoPerfil for a
            // Linux system. The lookup given there returns null for every variable.
            fun pasta(projeto: String) =
                ConfiguracaoDoBuild(propriedadesDoBuild(), mapOf("NORMETRA_FIREBASE_PROJECT_ID" to projeto)::get)
                    .valores().getValue(ItemDeConfiguracao.FIREBASE_PROJECT_ID)
                    .let { PastaDoPerfil.de("Linux", { null }, home.toString(), AmbienteDaPasta.doProjeto(it)) }

            // "normetra" maps to .normetra and "normetra-dev" keeps its suffix. Every other id
            // shown here, including an empty suffix and one with path characters, collapses to
            // .normetra-outro, so those characters never reach the folder name.
            assertEquals(home.resolve(".normetra"), pasta("normetra"))
            assertEquals(home.resolve(".normetra-dev"), pasta("normetra-dev"))
            assertEquals(home.resolve(".normetra-outro"), pasta("outro-projeto"))
            assertEquals(home.resolve(".normetra-outro"), pasta("normetra-"))
            assertEquals(home.resolve(".normetra-outro"), pasta("normetra-../x"))
            // With a Windows system name, the folder sits under LOCALAPPDATA, and its name starts
            // with a capital letter.
            assertEquals(
                java.nio.file.Path.of("C:\\L", "Normetra-dev"),
                PastaDoPerfil.de("Windows 11", mapOf("LOCALAPPDATA" to "C:\\L")::get, home.toString(), AmbienteDaPasta.doProjeto("normetra-dev")),
            )
        } finally {
            home.toFile().deleteRecursively()
        }
    }
}
