package com.normetra.windows.foto

import com.normetra.operador.vistoria.QUALIDADE_DO_JPEG
import com.normetra.operador.vistoria.ReducaoDaFoto
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.roundToInt

/**
 * Reduz a imagem escolhida no computador (jpg, png, bmp, gif) a uma foto JPEG com o lado maior
 * dentro do teto de [ReducaoDaFoto].
 */
object ReducaoDeImagem {

    /** Os bytes da foto reduzida, em JPEG. Lança [IOException] se a imagem não se lê. */
    fun reduzir(bytes: ByteArray): ByteArray {
        val original = ImageIO.read(ByteArrayInputStream(bytes)) ?: throw IOException("A imagem não pôde ser lida.")
        val escala = ReducaoDaFoto.escala(original.width, original.height)
        val largura = maxOf(1, (original.width * escala).roundToInt())
        val altura = maxOf(1, (original.height * escala).roundToInt())

        // O JPEG não tem transparência: o que era transparente fica branco.
        val reduzida = BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB)
        val grafico = reduzida.createGraphics()
        try {
            grafico.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            grafico.color = Color.WHITE
            grafico.fillRect(0, 0, largura, altura)
            grafico.drawImage(original, 0, 0, largura, altura, null)
        } finally {
            grafico.dispose()
        }

        val escritor = ImageIO.getImageWritersByFormatName("jpeg").next()
        val saida = ByteArrayOutputStream()
        try {
            ImageIO.createImageOutputStream(saida).use { destino ->
                escritor.output = destino
                val parametros = escritor.defaultWriteParam.apply {
                    compressionMode = ImageWriteParam.MODE_EXPLICIT
                    compressionQuality = QUALIDADE_DO_JPEG / 100f
                }
                escritor.write(null, IIOImage(reduzida, null, null), parametros)
            }
        } finally {
            escritor.dispose()
        }
        return saida.toByteArray()
    }
}
