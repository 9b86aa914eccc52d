package com.normetra.windows.configuracao

import com.normetra.operador.configuracao.ConfiguracaoDoApp
import com.normetra.operador.configuracao.ItemDeConfiguracao
import com.normetra.operador.configuracao.ResultadoDaConfiguracao
import com.normetra.windows.lerVariavelDeAmbiente
import java.util.Properties

/** O arquivo de configuração que vai junto do build, nos recursos do App. */
private const val RECURSO_DA_CONFIGURACAO = "/configuracao/normetra.properties"

private const val PROPRIEDADE_DA_VERSAO = "normetra.versao"
private const val PROPRIEDADE_DA_URL_DAS_VERSOES = "normetra.versoes.url"
private const val PROPRIEDADE_DA_CHAVE_DAS_VERSOES = "normetra.versoes.chave"

/**
 * A configuração com que o App foi montado: os itens da [ConfiguracaoDoApp], a versão do App e o
 * canal de versões novas.
 *
 * Cada item vem do arquivo de configuração do build, pelo nome da propriedade; a variável de
 * ambiente do item, quando existe, vale no lugar dele.
 */
class ConfiguracaoDoBuild(
    private val propriedades: Properties,
    private val variavel: (nome: String) -> String? = lerVariavelDeAmbiente,
) {
    /** A versão instalada, no formato «X.Y.Z». */
    val versaoDoApp: String = texto(PROPRIEDADE_DA_VERSAO)

    /** A URL do manifesto das versões; em branco, o App não procura versão nova. */
    val urlDasVersoes: String = texto(PROPRIEDADE_DA_URL_DAS_VERSOES)

    /** A chave pública (X.509, Ed25519) que assina as versões, em Base64. */
    val chaveDasVersoes: String = texto(PROPRIEDADE_DA_CHAVE_DAS_VERSOES)

    /**
     * O valor de cada item; um item sem valor nenhum vem vazio, e a leitura da configuração o
     * aponta como falta.
     */
    fun valores(): Map<ItemDeConfiguracao, String> =
        ItemDeConfiguracao.entries.associateWith { item ->
            variavel(item.variavelDeAmbiente) ?: texto(item.propriedade)
        }

    /** A configuração do App lida e conferida, sem o item que só o SDK do Firebase usa. */
    fun configuracao(): ResultadoDaConfiguracao =
        ConfiguracaoDoApp.ler(valores(), ItemDeConfiguracao.SEM_SDK_DO_FIREBASE)

    private fun texto(propriedade: String): String = propriedades.getProperty(propriedade, "").trim()

    companion object {
        /** Lê o arquivo de configuração dos recursos do App; falha se o build não o trouxe. */
        fun doRecurso(recurso: String = RECURSO_DA_CONFIGURACAO): ConfiguracaoDoBuild {
            val propriedades = Properties()
            ConfiguracaoDoBuild::class.java.getResourceAsStream(recurso)
                ?.use { entrada -> entrada.reader(Charsets.UTF_8).use(propriedades::load) }
                ?: error("Sem o recurso $recurso no app.")
            return ConfiguracaoDoBuild(propriedades)
        }
    }
}
