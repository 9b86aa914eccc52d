/*
 * Drives AparelhoViewModel against a real local database, fake HTTP routes from ServidorDeTeste,
 * preferences kept in a file and a device identity encrypted with AES-GCM. It checks the listed
 * units, the local and server-side error messages, the body of the registration request, and that
 * a second view model built on the same preferences registers again by itself. The pronto flow
 * receives whatever AparelhoPronto the callback passes, and the test waits on it with
 * filterNotNull().first().
 */
package com.normetra.operador.aparelho

import com.normetra.operador.armazenamento.CifradorAesGcm
import com.normetra.operador.sincronizacao.UnidadesVinculadas
import com.normetra.sync.ClienteDaApi
import com.normetra.sync.EsquemaLocal
import com.normetra.sync.Plataforma
import com.normetra.sync.RegistroDoDispositivo
import com.normetra.sync.TipoDeDispositivo
import com.normetra.windows.ServidorDeTeste
import com.normetra.windows.json
import com.normetra.windows.perfil.PreferenciasEmArquivo
import com.normetra.windows.texto
import com.powersync.DatabaseDriverFactory
import com.powersync.PowerSyncDatabase
import java.nio.file.Files
import java.util.Base64
import javax.crypto.KeyGenerator
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The only active unit, so the only one the screen is expected to list.
 */
private const val UNIDADE = "0190a000-0000-7000-8000-000000000001"
/**
 * The route key used both to set replies on the fake server and to read back the requests sent to
 * it.
 */
private const val REGISTRO = "POST api.teste/v1/dispositivos"

class AparelhoViewModelTest {

    @Test
    fun `registra este computador na unidade, mostra a recusa e se registra sozinho na volta`() = runTest {
        // Holds both the database and the preferences file; the finally block deletes it.
        val pasta = Files.createTempDirectory("aparelho")
        val banco = PowerSyncDatabase(DatabaseDriverFactory(), EsquemaLocal.schema, "t.db", dbDirectory = pasta.toString())
        try {
            banco.execute("INSERT INTO unidades (id, codigo, nome, fuso_horario, status) VALUES (?, 'U1', 'Centro', 'America/Sao_Paulo', 'ativa')", listOf(UNIDADE))
            banco.execute("INSERT INTO unidades (id, codigo, nome, fuso_horario, status) VALUES ('u-inativa', 'U2', 'Antiga', 'America/Sao_Paulo', 'inativa')")
            banco.execute("INSERT INTO usuario_unidades (id, usuario_id, unidade_id, ativo) VALUES ('uu1', 'u1', NULL, 1)")
            val servidor = ServidorDeTeste()
            val preferencias = PreferenciasEmArquivo(pasta.resolve("preferencias.properties"))
            // A new 256-bit key each run, returned by the cipher's key lambda on every use.
            val chave = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
            val identidade = IdentidadeDoAparelho(preferencias, CifradorAesGcm { chave })
            val api = ClienteDaApi(servidor.http, "https://api.teste", Plataforma.LINUX, "1.0.0") { "token" }
            val pronto = MutableStateFlow<AparelhoPronto?>(null)
            // A factory, so the second instance shares the same identity, preferences and pronto
            // flow as the first.
            fun aparelho(escopo: CoroutineScope) = AparelhoViewModel(
                escopo, UnidadesVinculadas(banco).observar(), identidade, RegistroDoDispositivo(api)::registrar,
                preferencias, "Linux amd64", TipoDeDispositivo.PC, { pronto.value = it },
            )
            // Builds the reply id from the request body, so a test can echo the device's own id or
            // return a different one.
            fun responde(status: Int, id: (JsonObject) -> String) {
                servidor.rotas[REGISTRO] = { pedido ->
                    val corpo = Json.parseToJsonElement(pedido.texto).jsonObject
                    json(status, """{"id":"${id(corpo)}","codigo":"PC-7","unidade_id":"$UNIDADE"}""")
                }
            }

            // backgroundScope cancels the view model's coroutines when the test ends.
            val tela = aparelho(backgroundScope)
            assertEquals(listOf("Centro"), tela.estado.first { it.unidades.isNotEmpty() }.unidades.map { it.nome })
            assertEquals("Linux amd64", tela.estado.value.nome)
            // Registering with no unit chosen fails with a local message.
            tela.registrar()
            assertEquals("Escolha a unidade.", tela.estado.value.erro)

            tela.escolherUnidade(UNIDADE)
            // The surrounding spaces are trimmed: the body checked below carries "Caixa 1".
            tela.mudarNome(" Caixa 1 ")
            servidor.responde(REGISTRO, 403, """{"erro":"sem_permissao"}""")
            tela.registrar()
            assertEquals("Você não tem vínculo com esta unidade.", tela.estado.first { it.erro != null }.erro)
            // A 201 carrying an id other than the one sent is reported as an unexpected response.
            responde(201) { "0190a000-0000-7000-8000-00000000ffff" }
            tela.registrar()
            assertEquals("Resposta inesperada do servidor. Tente de novo.", tela.estado.first { it.erro != null }.erro)

            responde(201) { it.getValue("id").jsonPrimitive.content }
            tela.registrar()
            val registrado = pronto.filterNotNull().first()
            // The device id delivered to pronto is the identity's own id.
            assertEquals(identidade.id(), registrado.aparelhoId)
            assertEquals("PC-7", registrado.codigo)
            val corpo = Json.parseToJsonElement(servidor.pedidosA(REGISTRO).last().texto).jsonObject
            assertEquals(
                mapOf("unidade_id" to UNIDADE, "nome" to "Caixa 1", "tipo" to "pc", "plataforma" to "linux", "modelo" to "Linux amd64", "app_versao" to "1.0.0"),
                corpo.filterKeys { it != "id" && it != "chave_publica" }.mapValues { it.value.jsonPrimitive.content },
            )
            // The public key field decodes from Base64 to exactly 32 bytes.
            assertEquals(32, Base64.getDecoder().decode(corpo.getValue("chave_publica").jsonPrimitive.content).size)

            // Na próxima abertura, a unidade guardada aparece e o registro corre sozinho (200: já existia).
            pronto.value = null
            responde(200) { it.getValue("id").jsonPrimitive.content }
            // Built with the saved unit and name and nothing called on it, it registers again by
            // itself; the 200 reply means the device was already there.
            val deNovo = aparelho(backgroundScope)
            assertEquals("PC-7", pronto.filterNotNull().first().codigo)
            assertEquals("Caixa 1", deNovo.estado.value.nome)
            // Four requests in all: the 403, the mismatched id, the first success and the
            // automatic registration.
            assertEquals(4, servidor.pedidosA(REGISTRO).size)
        } finally {
            banco.close()
            pasta.toFile().deleteRecursively()
        }
    }
}
