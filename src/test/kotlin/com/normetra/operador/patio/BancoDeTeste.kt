/*
 * Shared fixtures for the operator tests: fixed unit, user and role ids, and the fixed AGORA
 * clock. comBanco opens a real PowerSync database in a temporary folder and deletes it afterwards.
 * Seed helpers add a user and role with chosen permissions, a published price table and an open
 * stay. linhas and ate read rows as strings and wait on flows. autorizacaoDoSupervisor builds the
 * online supervisor authorization over a MockEngine that plays both the sign-in service and the
 * API.
 */
package com.normetra.operador.patio

import com.normetra.dados.Permissao
import com.normetra.sync.EsquemaLocal
import com.powersync.DatabaseDriverFactory
import com.powersync.PowerSyncDatabase
import java.nio.file.Files
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import io.ktor.client.engine.mock.respond
import com.powersync.db.getStringOptional

/** Unidade, aparelho e usuário dos testes do operador. */
const val UNIDADE = "0190a000-0000-7000-8000-000000000001"
const val USUARIO = "usuario-1"
/**
 * Role id that usuarioCom links to USUARIO and to the chosen permissions.
 */
const val PAPEL = "papel-1"

/** O "agora" fixo dos testes: uma quarta-feira às 12:00 UTC. */
val AGORA: Instant = Instant.parse("2025-01-15T12:00:00Z")

/** Um banco PowerSync de verdade numa pasta temporária, fechado e apagado no fim. */
suspend fun comBanco(bloco: suspend (PowerSyncDatabase) -> Unit) {
    // Unlike the map version, this one gives the block no coroutine scope. Callers that start
    // collectors must cancel them before the block returns, because the database closes right
    // after.
    val pasta = Files.createTempDirectory("normetra-op1")
    val banco = PowerSyncDatabase(DatabaseDriverFactory(), EsquemaLocal.schema, "t.db", dbDirectory = pasta.toString())
    try {
        bloco(banco)
    } finally {
        banco.close()
        pasta.toFile().deleteRecursively()
    }
}

/** O usuário ativo na unidade, com o papel que tem as permissões dadas. */
suspend fun PowerSyncDatabase.usuarioCom(vararg permissoes: Permissao, limitePct: String? = null, limiteValor: String? = null) {
    // Fixed ids, so this is meant to run once per database.
    execute("INSERT INTO usuarios (id, status) VALUES (?, 'ativo')", listOf(USUARIO))
    execute(
        "INSERT INTO papeis (id, codigo, limite_desconto_pct, limite_desconto_valor) VALUES (?, 'operador', ?, ?)",
        listOf(PAPEL, limitePct, limiteValor),
    )
    execute(
        "INSERT INTO usuario_unidades (id, usuario_id, unidade_id, papel_id, ativo) VALUES ('uu-1', ?, ?, ?, 1)",
        listOf(USUARIO, UNIDADE, PAPEL),
    )
    // Every Permissao gets a row (id "p-" plus its name), but only those passed are linked to the
    // role. With no arguments the user is active in the unit and has no permission at all.
    Permissao.entries.forEach {
        execute("INSERT INTO permissoes (id, codigo) VALUES (?, ?)", listOf("p-${it.name}", it.codigo))
    }
    permissoes.forEach {
        execute(
            "INSERT INTO papel_permissoes (id, papel_id, permissao_id) VALUES (?, ?, ?)",
            listOf("pp-${it.name}", PAPEL, "p-${it.name}"),
        )
    }
}

/** Uma tabela de preço publicada: até 60 min R$ 10,00; cada 60 min a mais R$ 5,00. */
suspend fun PowerSyncDatabase.tabelaDePreco(versaoId: String = "0190a000-0000-7000-8000-0000000000a1") {
    // One active table with priority 1 in the unit.
    execute("INSERT INTO tabelas_preco (id, unidade_id, nome, prioridade, ativa) VALUES ('tp-1', ?, 'Padrão', 1, 1)", listOf(UNIDADE))
    // The version is published and in force since 2024, before AGORA. Its default id is the one
    // EntradaTest expects to find on the new stay.
    execute(
        """INSERT INTO tabelas_preco_versoes (id, tabela_preco_id, versao, vigencia_inicio, tolerancia_entrada_min,
           arredondamento, valor_ticket_perdido, ticket_perdido_regra, status)
           VALUES (?, 'tp-1', 1, '2024-01-01T00:00:00Z', 0, 'fracao_acima', '30.00', 'valor_fixo', 'publicada')""",
        listOf(versaoId),
    )
    execute(
        "INSERT INTO tarifa_regras (id, versao_id, ordem, tipo, minutos_de, minutos_ate, valor) VALUES ('r-1', ?, 1, 'faixa_inicial', 0, 60, '10.00')",
        listOf(versaoId),
    )
    execute(
        "INSERT INTO tarifa_regras (id, versao_id, ordem, tipo, fracao_min, valor) VALUES ('r-2', ?, 2, 'fracao_adicional', 60, '5.00')",
        listOf(versaoId),
    )
}

/** Uma estadia aberta no pátio, com a entrada em [entradaEm]. */
suspend fun PowerSyncDatabase.estadiaNoPatio(id: String, placa: String, entradaEm: Instant, treinamento: Int = 0) {
    // The plate fills both placa and placa_normalizada as given, so callers pass it already
    // normalised. The entry time is stored in ISO-8601 form via Instant.toString.
    execute(
        """INSERT INTO estadias (id, unidade_id, numero_ticket, placa, placa_normalizada, tipo, entrada_em, status, treinamento)
           VALUES (?, ?, 'T1', ?, ?, 'avulso', ?, 'aberta', ?)""",
        listOf(id, UNIDADE, placa, placa, entradaEm.toString(), treinamento),
    )
}

/**
 * Reads each column as an optional string, keyed by column name, so numbers come back as text and
 * SQL NULL as null.
 */
suspend fun PowerSyncDatabase.linhas(sql: String, vararg parametros: Any?): List<Map<String, String?>> =
    getAll(sql, parametros.toList()) { c ->
        c.columnNames.keys.associateWith { c.getStringOptional(it) }
    }

/** Espera até o fluxo mostrar um valor que cumpre [condicao]. */
suspend fun <T> Flow<T>.ate(condicao: (T) -> Boolean): T = first(condicao)

/**
 * A autorização do supervisor como MontagemDoOperador a monta (login Firebase sem guarda e a API
 * ligada a ele), com o MockEngine respondendo o signInWithPassword e o `GET v1/eu` do supervisor.
 */
fun autorizacaoDoSupervisor(permissoesNaUnidade: List<String>): com.normetra.operador.autorizacao.AutorizacaoOnline {
    // The middle part of the fake token is the URL-safe Base64 of a JSON whose aud is the same
    // project id passed to AutenticacaoFirebaseRest below.
    val carga = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("""{"aud":"projeto"}""".toByteArray())
    val engine = io.ktor.client.engine.mock.MockEngine { pedido ->
        val json = io.ktor.http.headersOf(io.ktor.http.HttpHeaders.ContentType, "application/json")
        when {
            // Sign-in answers with a token built from that payload, valid for 3600 seconds.
            pedido.url.host == "identitytoolkit.googleapis.com" ->
                respond("""{"idToken":"x.$carga.y","refreshToken":"r","expiresIn":"3600"}""", io.ktor.http.HttpStatusCode.OK, json)
            // The API answers only when the bearer is exactly that token, and grants the given
            // permission codes in UNIDADE only.
            pedido.url.encodedPath.endsWith("/v1/eu") && pedido.headers["Authorization"] == "Bearer x.$carga.y" ->
                respond(
                    """{"usuario":{"id":"supervisor-1","status":"ativo"},"somente_leitura":false,
                       "permissoes_unidades":{"$UNIDADE":[${permissoesNaUnidade.joinToString { "\"$it\"" }}]}}""",
                    io.ktor.http.HttpStatusCode.OK,
                    json,
                )
            else -> respond("""{"erro":"inesperado"}""", io.ktor.http.HttpStatusCode.NotFound, json)
        }
    }
    // One client serves both sign-in and the API, so both go through the same mock engine.
    val http = io.ktor.client.HttpClient(engine)
    val autenticacao = com.normetra.windows.firebase.AutenticacaoFirebaseRest(
        http, "chave", "projeto", com.normetra.windows.firebase.SemLoginGuardado, { AGORA },
    )
    val api = com.normetra.auth.ApiDaSessaoHttp(
        com.normetra.sync.ClienteDaApi(http, "https://api.teste", com.normetra.sync.Plataforma.LINUX, "1.0.0", autenticacao),
    )
    return com.normetra.operador.autorizacao.AutorizacaoOnline(autenticacao, api, "tenant-1")
}
