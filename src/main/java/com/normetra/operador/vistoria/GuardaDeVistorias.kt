package com.normetra.operador.vistoria

/**
 * Guarda as vistorias, os rascunhos e as liberações, com as fotos de cada uma.
 */
interface GuardaDeVistorias {
    fun guardar(vistoria: VistoriaGuardada, jpegs: Map<PosicaoDaFoto, ByteArray>)
    /**
     * Keyed by chave, while FilaDaVistoria.guardarFoto takes the whole draft.
     */
    fun guardarFoto(chave: ChaveDaVistoria, posicao: PosicaoDaFoto, jpeg: ByteArray)
    fun guardarRascunho(rascunho: VistoriaGuardada)
    fun rascunhos(): List<VistoriaGuardada>
    fun lerRascunho(chave: ChaveDaVistoria): VistoriaGuardada?
    fun atualizar(vistoria: VistoriaGuardada)
    fun ler(chave: ChaveDaVistoria): VistoriaGuardada?
    fun fotos(vistoria: VistoriaGuardada): Map<PosicaoDaFoto, ByteArray>?
    fun todas(): List<VistoriaGuardada>
    fun apagar(chave: ChaveDaVistoria)
    fun descartar(chave: ChaveDaVistoria)

    /**
     * As liberações, guardadas ao lado das vistorias, com as fotos dos documentos de cada uma.
     */
    fun atualizarLiberacao(liberacao: LiberacaoGuardada)
    /**
     * Liberations are keyed by a String id, not by ChaveDaVistoria.
     */
    fun lerLiberacao(liberacaoId: String): LiberacaoGuardada?
    fun fotosDaLiberacao(liberacao: LiberacaoGuardada): Map<DocumentoFotografado, ByteArray>?
    fun liberacoes(): List<LiberacaoGuardada>
    fun apagarLiberacao(liberacaoId: String)
    fun descartarLiberacao(liberacaoId: String)
}
