package com.normetra.operador.mapa

import com.normetra.sync.EsquemaLocal
import com.powersync.DatabaseDriverFactory
import com.powersync.PowerSyncDatabase
import java.nio.file.Files
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.test.TestScope

/**
 * Abre um banco PowerSync de verdade numa pasta temporária e roda [bloco] com ele e um escopo para as
 * telas; antes de fechar o banco, encerra o escopo (os `watch` das telas) e apaga tudo.
 */
@OptIn(ExperimentalPathApi::class)
suspend fun <T> TestScope.comBanco(bloco: suspend (PowerSyncDatabase, CoroutineScope) -> T): T {
    val pasta = Files.createTempDirectory("normetra-teste")
    val banco = PowerSyncDatabase(DatabaseDriverFactory(), EsquemaLocal.schema, "t.db", dbDirectory = pasta.toString())
    val telas = Job(backgroundScope.coroutineContext[Job])
    try {
        return bloco(banco, CoroutineScope(backgroundScope.coroutineContext + telas))
    } finally {
        telas.cancelAndJoin()
        banco.close()
        pasta.deleteRecursively()
    }
}

/** Insere uma linha em [tabela] com as colunas dadas. */
suspend fun PowerSyncDatabase.inserir(tabela: String, vararg colunas: Pair<String, Any?>) {
    execute(
        "INSERT INTO $tabela (${colunas.joinToString { it.first }}) VALUES (${colunas.joinToString { "?" }})",
        colunas.map { it.second },
    )
}

/** Uma estadia no pátio com o mínimo que as telas leem. */
suspend fun PowerSyncDatabase.estadiaNoPatio(
    id: String,
    placa: String,
    vararg outras: Pair<String, Any?>,
) = inserir(
    "estadias",
    *(mapOf(
    "id" to id, "unidade_id" to "U1", "placa" to placa, "placa_normalizada" to placa,
    "numero_ticket" to "000123", "codigo_retirada" to "4321", "entrada_em" to "2025-03-01T10:00:00Z",
    "status" to "aberta", "treinamento" to 0, "tipo" to "avulso",
    ) + outras).toList().toTypedArray(),
)

/** Preferências em memória, no lugar do arquivo do perfil. */
class PreferenciasEmMemoria : com.normetra.operador.armazenamento.Preferencias {
    val valores = mutableMapOf<String, String>()
    override fun ler(chave: String) = valores[chave]
    override fun gravar(chave: String, valor: String) { valores[chave] = valor }
    override fun apagar(chave: String) { valores.remove(chave) }
}
