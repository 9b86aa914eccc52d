package com.normetra.operador.vistoria

import kotlinx.coroutines.flow.Flow

/**
 * As vistorias ainda não enviadas, e a situação de cada uma, reativa.
 *
 * [guardar] guarda a vistoria com as suas fotos.
 * [guardarRascunho], [guardarFoto] e [deixarComoRascunho] guardam o progresso como rascunho.
 */
interface FilaDaVistoria {
    fun guardar(vistoria: VistoriaGuardada, jpegs: Map<PosicaoDaFoto, ByteArray>)
    fun guardarRascunho(rascunho: VistoriaGuardada)
    fun guardarFoto(rascunho: VistoriaGuardada, posicao: PosicaoDaFoto, jpeg: ByteArray)
    /**
     * Takes the photos together with the draft, unlike guardarFoto, which takes one position at a
     * time.
     */
    fun deixarComoRascunho(rascunho: VistoriaGuardada, jpegs: Map<PosicaoDaFoto, ByteArray>)
    fun rascunho(chave: ChaveDaVistoria): RascunhoDaVistoria?
    fun situacao(chave: ChaveDaVistoria): Flow<SituacaoDaVistoria?>
}
