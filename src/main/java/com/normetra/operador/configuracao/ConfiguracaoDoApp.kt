package com.normetra.operador.configuracao

/**
 * A configuração do app.
 *
 * [ler] só devolve este tipo quando todos os itens pedidos têm um valor válido.
 *
 * [firebaseApplicationId] é opcional.
 */
data class ConfiguracaoDoApp(
    val urlDaApi: String,
    val endpointPowerSync: String,
    val firebaseApiKey: String,
    val firebaseProjectId: String,
    val firebaseApplicationId: String? = null,
) {
    companion object {
        /**
         * Lê e valida os itens a partir dos valores já resolvidos. [itens] permite pedir um
         * subconjunto quando nem todos são usados; por padrão, todos os itens.
         */
        fun ler(
            valores: Map<ItemDeConfiguracao, String>,
            itens: List<ItemDeConfiguracao> = ItemDeConfiguracao.entries,
        ): ResultadoDaConfiguracao {
            // Missing keys count as empty and values are trimmed first, so "  " is reported as
            // FALTA. Problems keep the order of [itens].
            val problemas =
                itens.mapNotNull { item ->
                    problemaDe(item, (valores[item] ?: "").trim())
                }
            if (problemas.isNotEmpty()) return ResultadoDaConfiguracao.Incompleta(problemas)

            // firebaseApplicationId stays null when that item was not requested, even if the map
            // holds a value for it.
            return ResultadoDaConfiguracao.Completa(
                ConfiguracaoDoApp(
                    urlDaApi = valores.validoPara(ItemDeConfiguracao.URL_DA_API),
                    endpointPowerSync = valores.validoPara(ItemDeConfiguracao.ENDPOINT_POWERSYNC),
                    firebaseApiKey = valores.validoPara(ItemDeConfiguracao.FIREBASE_API_KEY),
                    firebaseProjectId = valores.validoPara(ItemDeConfiguracao.FIREBASE_PROJECT_ID),
                    firebaseApplicationId =
                        valores[ItemDeConfiguracao.FIREBASE_APPLICATION_ID]
                            .takeIf { ItemDeConfiguracao.FIREBASE_APPLICATION_ID in itens }
                            ?.trim(),
                ),
            )
        }

        private fun problemaDe(
            item: ItemDeConfiguracao,
            valor: String,
        ): ProblemaDeConfiguracao? =
            when {
                // Checked first, so each item gets at most one problem and an empty value never
                // also yields SEM_HTTPS.
                valor.isEmpty() -> ProblemaDeConfiguracao(item, MotivoDoProblema.FALTA)
                item.exigeHttps && !valor.startsWith(PREFIXO_HTTPS) ->
                    ProblemaDeConfiguracao(item, MotivoDoProblema.SEM_HTTPS)
                else -> null
            }

        // Só chamado depois de `ler` conferir que nenhum valor pedido veio vazio.
        private fun Map<ItemDeConfiguracao, String>.validoPara(item: ItemDeConfiguracao): String =
            getValue(item).trim()
    }
}

private const val PREFIXO_HTTPS = "https://"
