// Substituto: stands in for the schema of the backend database behind the Normetra API and the
// sync service. It reads the program's own sync/EsquemaLocal, so the stand-in knows the same
// tables and columns the app syncs: which tables go down (synced), which only go up
// (insertOnly) and which never leave the app (localOnly).
package com.normetra.substituto

import com.normetra.sync.EsquemaLocal

/** Como uma tabela do esquema viaja entre o app e o servidor. */
internal enum class Sincronia {
    /** Sobe pelo upload e desce pelo sync. */
    SINCRONIZADA,

    /** Só sobe (insertOnly): o servidor guarda, mas nunca manda de volta. */
    SO_SOBE,

    /** Só existe no app (localOnly): o servidor não aceita. */
    LOCAL,
}

/** As tabelas do esquema do app, vistas do lado do servidor. */
internal object Esquema {
    private val tabelas = EsquemaLocal.schema.tables.associateBy { it.name }

    /** Tabelas que só o painel da rede escreve; o app as lê e não as altera. */
    private val soDoPainel = setOf(
        "usuarios", "pessoas", "usuario_unidades", "unidades", "papeis", "papel_permissoes", "permissoes",
        "unidade_modulos", "configuracoes", "andares", "setores", "vagas", "categorias_veiculo",
        "tabelas_preco", "tabelas_preco_versoes", "tarifa_regras", "regras_dinamicas", "listas_placas",
        "convenios", "vouchers", "parceiros", "parceiro_regras_desconto", "contratos", "contrato_veiculos",
        "contrato_pessoas", "planos_contrato", "planos_contrato_unidades", "mapa_elementos",
        "autorizadores_desconto", "vistoria_roteiros", "pendencias", "servicos",
    )

    /** Null quando a tabela não existe no esquema. */
    fun sincronia(tabela: String): Sincronia? {
        val t = tabelas[tabela] ?: return null
        return when {
            t.options.localOnly -> Sincronia.LOCAL
            t.options.insertOnly -> Sincronia.SO_SOBE
            else -> Sincronia.SINCRONIZADA
        }
    }

    /** As colunas da tabela, sem o `id` implícito. */
    fun colunas(tabela: String): Set<String> = tabelas[tabela]?.columns?.map { it.name }?.toSet().orEmpty()

    /** Se o app pode escrever nesta tabela pelo upload. */
    fun oAppEscreve(tabela: String): Boolean = tabela !in soDoPainel

    /** As tabelas que o servidor guarda (todas menos as locais). */
    val doServidor: List<String> = tabelas.keys.filter { sincronia(it) != Sincronia.LOCAL }
}
