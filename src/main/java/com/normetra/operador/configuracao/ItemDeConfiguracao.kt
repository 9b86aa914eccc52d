package com.normetra.operador.configuracao

/**
 * Um item de configuração do app.
 *
 * @param descricao como o item aparece nas mensagens de erro.
 * @param propriedade nome da propriedade.
 * @param variavelDeAmbiente nome equivalente na forma de variável de ambiente.
 * @param exigeHttps quando true, o valor precisa começar com `https://`.
 */
enum class ItemDeConfiguracao(
    val descricao: String,
    val propriedade: String,
    val variavelDeAmbiente: String,
    val exigeHttps: Boolean,
) {
    /**
     * The order of these entries is the order in which ConfiguracaoDoApp.ler reports problems by
     * default.
     */
    URL_DA_API(
        descricao = "URL da API",
        propriedade = "normetra.api.url",
        variavelDeAmbiente = "NORMETRA_API_URL",
        exigeHttps = true,
    ),
    ENDPOINT_POWERSYNC(
        descricao = "Endpoint do PowerSync",
        propriedade = "normetra.powersync.url",
        variavelDeAmbiente = "NORMETRA_POWERSYNC_URL",
        exigeHttps = true,
    ),
    FIREBASE_API_KEY(
        descricao = "apiKey do Firebase",
        propriedade = "normetra.firebase.apiKey",
        variavelDeAmbiente = "NORMETRA_FIREBASE_API_KEY",
        exigeHttps = false,
    ),
    /**
     * Only item left out of SEM_SDK_DO_FIREBASE; when it is requested, it must not be empty, like
     * the others.
     */
    FIREBASE_APPLICATION_ID(
        descricao = "applicationId do Firebase",
        propriedade = "normetra.firebase.applicationId",
        variavelDeAmbiente = "NORMETRA_FIREBASE_APPLICATION_ID",
        exigeHttps = false,
    ),
    FIREBASE_PROJECT_ID(
        descricao = "projectId do Firebase",
        propriedade = "normetra.firebase.projectId",
        variavelDeAmbiente = "NORMETRA_FIREBASE_PROJECT_ID",
        exigeHttps = false,
    );

    /**
     * Subtracting from entries keeps declaration order, so this subset reports problems in the
     * same order.
     */
    companion object {
        /** Todos os itens menos [FIREBASE_APPLICATION_ID], para quem não usa o SDK do Firebase. */
        val SEM_SDK_DO_FIREBASE = entries - FIREBASE_APPLICATION_ID
    }
}
