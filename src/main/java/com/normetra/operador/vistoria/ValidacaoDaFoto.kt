package com.normetra.operador.vistoria

/** Obtém o envio válido para a posição da foto na vistoria aberta. */
internal class ValidacaoDaFoto(
    private val tentativa: EnvioDaVistoria.Tentativa,
    private val aberta: String,
    private val foto: FotoGuardada,
) {
    /**
     * Looks up the envio by the photo's position within the open vistoria.
     */
    suspend operator fun invoke(): EnvioDaFoto =
        tentativa.envioValido(aberta, foto.posicao)
}
