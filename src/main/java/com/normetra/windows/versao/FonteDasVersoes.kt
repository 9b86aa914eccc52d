package com.normetra.windows.versao

import java.nio.file.Path

/**
 * De onde vêm o manifesto das versões publicadas e os arquivos que ele aponta.
 */
interface FonteDasVersoes {
    /** O manifesto publicado, com a assinatura dele. */
    suspend fun manifesto(): ManifestoBaixado

    /**
     * Baixa [arquivo], relativo ao manifesto, para [destino]; [aoAvancar] recebe o total de bytes
     * recebidos até então.
     */
    suspend fun baixar(arquivo: String, destino: Path, aoAvancar: (lidos: Long) -> Unit)
}
