package com.normetra.operador.impressao.redelocal

/**
 * Um Windows que já trocou a chave e ficou inscrito.
 *
 * [nome], [endereco] e [porta] são os dados do instante do pareamento; a
 * [chave] é a que assina o que vai para ele.
 */
public class WindowsPareado(
    public val windowsId: String,
    public val nome: String,
    public val endereco: String,
    public val porta: Int,
    public val chave: ByteArray,
) {

    /**
     * O que a fila precisa para nomear uma impressão: o [windowsId] e a
     * assinatura pela [chave] do pareamento.
     */
    public val destino: DestinoDaRedeLocal
        get() = DestinoDaRedeLocal(windowsId, AssinaturaPeloPareamento(chave))

    /**
     * O que a fila precisa para *encontrá-lo*: o [endereco] e a [porta]
     * gravados no pareamento.
     */
    public val naRede: EnderecoNaRede
        get() = EnderecoNaRede(endereco, porta)
}
