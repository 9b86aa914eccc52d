package com.normetra.windows.versao

import java.nio.file.Path

object CanalDoBuild {

    private const val PASTA_DAS_VERSOES = "versoes"

    // Monta o canal de versões conforme o build; se faltar algo, devolve
    // SemVersaoNova.
    fun de(
        ehWindows: Boolean,
        versaoDoApp: String,
        urlDoCanal: String,
        chavePublica: String,
        javaHome: Path,
        pastaDoPerfil: Path,
        criar: (
            versaoAtual: Versao,
            chaveDasVersoes: ChaveDasVersoes,
            pastaDasVersoes: PastaDasVersoes,
            instalacaoDoApp: InstalacaoDoApp,
        ) -> CanalDeVersoes,
    ): CanalDeVersoes {
        // Só o Windows com URL de canal procura versões novas.
        if (!ehWindows || urlDoCanal.isBlank()) return SemVersaoNova

        // An unparseable version, public key or Java home turns updates off and returns
        // SemVersaoNova instead of throwing.
        val atual = Versao.ler(versaoDoApp) ?: return SemVersaoNova
        val chave = ChaveDasVersoes.ler(chavePublica) ?: return SemVersaoNova
        val instalacao = InstalacaoDoApp.de(javaHome) ?: return SemVersaoNova

        // The versions folder sits inside the profile, e.g. pastaDoPerfil/versoes.
        return criar(atual, chave, PastaDasVersoes(pastaDoPerfil.resolve(PASTA_DAS_VERSOES)), instalacao)
    }
}
