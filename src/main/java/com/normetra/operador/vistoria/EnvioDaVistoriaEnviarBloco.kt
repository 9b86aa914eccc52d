/*
 * Sends the photos of a release's documents one by one through EnvioDaVistoria.enviarPelaUrl,
 * skipping documents already in the shared conferidas reference. Each confirmed document is added
 * to that reference and reported, so whoever holds it still sees the confirmed count if a later
 * photo throws.
 */
package com.normetra.operador.vistoria

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Envia, uma a uma, as fotos ainda não conferidas e avisa a cada foto enviada.
 */
private class EnvioDaVistoriaEnviarBloco(
    private val conferidas: Ref.ObjectRef<Set<DocumentoFotografado>>,
    private val caminho: List<String>,
    private val vistoria: EnvioDaVistoria,
    private val jpegs: Map<DocumentoFotografado, ByteArray>,
    private val aoAvancar: (Set<DocumentoFotografado>) -> Unit,
    private val aparelhoId: Map<String, String>,
) {
    suspend operator fun invoke(): ResultadoDoEnvio {
        // Walks every DocumentoFotografado entry, not the keys of jpegs, so a pending document
        // with no photo there makes getValue throw.
        for (documento in DocumentoFotografado.entries.filter { it !in conferidas.element }) {
            val caminhoDaFoto = caminho + documento.valor
            // A null URL means the photo is already registered, so the call returns without
            // uploading; there is no cached URL to forget.
            vistoria.enviarPelaUrl(
                jpegs.getValue(documento),
                documento.rotulo,
                RECUSAS_DA_LIBERACAO,
                200,
                { vistoria.urlDaLiberacao(caminhoDaFoto, aparelhoId) },
                {},
                { envio -> vistoria.api.post(caminhoDaFoto, buildJsonObject { put("arquivo_key", envio.arquivoKey) }, aparelhoId) },
            )
            conferidas.element = conferidas.element + documento
            aoAvancar(conferidas.element)
        }
        return ResultadoDoEnvio.Enviada(conferidas.element.size)
    }
}
