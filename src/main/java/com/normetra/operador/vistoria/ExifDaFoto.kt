package com.normetra.operador.vistoria

/**
 * Leva o segmento EXIF da foto original para a foto já reduzida para o envio.
 *
 * Quando a reduzida já saiu girada, a orientação do EXIF levado passa a ser a normal, para que quem a abrir não a
 * gire de novo. Não achar o EXIF, ou não conseguir levá-lo, não é erro: a reduzida segue como veio.
 */
object ExifDaFoto {
    fun levar(original: ByteArray, reduzida: ByteArray, girada: Boolean): ByteArray {
        // Only a JPEG can take an APP1 segment, so anything else goes back untouched rather than
        // being corrupted.
        if (!reduzida.ehJpeg()) return reduzida // não é JPEG: não tem para onde levar o EXIF
        val exif = original.segmentoDoExif() ?: return reduzida // nada de EXIF para levar
        // A reduzida já saiu girada: a orientação do EXIF não pode girá-la outra vez.
        val levado = if (girada) exif.comAOrientacaoNormal() ?: return reduzida else exif
        val posicao = reduzida.depoisDoJfif()
        // The copied segment already holds its own marker and length, so it can be spliced in as
        // raw bytes.
        return reduzida.copyOfRange(0, posicao) + levado + reduzida.copyOfRange(posicao, reduzida.size)
    }

    private fun ByteArray.ehJpeg() = size >= 2 && byteEm(0) == MARCADOR && byteEm(1) == SOI

    /** O segmento APP1 ("Exif") do [this], do APP1 em si até o fim dele, ou nulo se não há um. */
    private fun ByteArray.segmentoDoExif(): ByteArray? {
        if (!ehJpeg()) return null
        var posicao = INICIO_DOS_SEGMENTOS
        // Segmentos de dados param no SOS, onde começa a imagem em si, compactada: ali não há mais EXIF.
        while (posicao + CABECALHO_DO_SEGMENTO <= size &&
            byteEm(posicao) == MARCADOR && byteEm(posicao + 1) != SOS
        ) {
            // The length counts itself but not the 2 marker bytes. Example: a marker at 2 with
            // length 16 ends at 2 + 2 + 16 = 20.
            val fim = posicao + INICIO_DOS_SEGMENTOS + u16(posicao + BYTES_DO_U16, true)
            if (fim > size) return null // o tamanho do segmento passa do fim do arquivo: segue sem EXIF
            if (byteEm(posicao + 1) == APP1 && comecaCom(ASSINATURA_DO_EXIF, posicao + CABECALHO_DO_SEGMENTO)) {
                return copyOfRange(posicao, fim)
            }
            posicao = fim
        }
        return null
    }

    /**
     * A posição no JPEG depois do segmento JFIF (APP0), onde o EXIF se encaixa. Sem APP0 logo após a marca SOI, o
     * EXIF entra logo após ela.
     */
    private fun ByteArray.depoisDoJfif(): Int {
        val temJfif = size >= 6 && byteEm(2) == MARCADOR && byteEm(3) == APP0
        // APP0 sits at 2, so it ends at 4 + length. Clamping to size keeps a length that runs past
        // the end inside the array.
        return if (temJfif) minOf(size, CABECALHO_DO_SEGMENTO + u16(4, true)) else 2
    }

    /**
     * Uma cópia do segmento EXIF [this] com a orientação do IFD0 posta como normal, ou nulo se o cabeçalho TIFF ou
     * o IFD0 não cabem no segmento.
     */
    private fun ByteArray.comAOrientacaoNormal(): ByteArray? {
        if (size < INICIO_DO_TIFF + BYTES_DO_CABECALHO_TIFF) return null
        val ordem = byteEm(INICIO_DO_TIFF)
        if (ordem != LITTLE_ENDIAN && ordem != BIG_ENDIAN || byteEm(INICIO_DO_TIFF + 1) != ordem) return null
        val bigEndian = ordem == BIG_ENDIAN
        // O deslocamento do IFD0 conta a partir do início do TIFF.
        val ifd0 = INICIO_DO_TIFF + u32(INICIO_DO_TIFF + POSICAO_DO_IFD0, bigEndian)
        // A u32 with its high bit set comes out negative, and so does an overflowing sum. Both
        // fall below INICIO_DO_TIFF and are rejected.
        if (ifd0 < INICIO_DO_TIFF || ifd0 + BYTES_DA_CONTAGEM > size) return null
        // Edits go to a copy, so returning null part way through leaves the segment as it was. A
        // count of zero returns the copy unchanged.
        val copia = copyOf()
        repeat(u16(ifd0, bigEndian)) { indice ->
            val entrada = ifd0 + BYTES_DA_CONTAGEM + indice * BYTES_DA_ENTRADA
            if (entrada + BYTES_DA_ENTRADA > size) return null
            if (u16(entrada, bigEndian) == TAG_DA_ORIENTACAO) {
                // A SHORT value sits left-justified in the 4-byte value field, so only its first 2
                // bytes are written.
                copia.escreverU16(entrada + POSICAO_DO_VALOR, ORIENTACAO_NORMAL, bigEndian)
            }
        }
        return copia
    }

    private fun ByteArray.byteEm(posicao: Int) = this[posicao].toInt() and 0xFF

    private fun ByteArray.comecaCom(prefixo: ByteArray, posicao: Int) =
        posicao + prefixo.size <= size && prefixo.indices.all { this[posicao + it] == prefixo[it] }

    private fun ByteArray.u16(posicao: Int, bigEndian: Boolean): Int {
        val (alto, baixo) = if (bigEndian) {
            byteEm(posicao) to byteEm(posicao + 1)
        } else {
            byteEm(posicao + 1) to byteEm(posicao)
        }
        // Example: bytes 0x12 0x34 read big-endian give 0x1234.
        return alto shl BITS_DO_BYTE or baixo
    }

    private fun ByteArray.u32(posicao: Int, bigEndian: Boolean): Int {
        val (alto, baixo) = if (bigEndian) {
            u16(posicao, true) to u16(posicao + BYTES_DO_U16, true)
        } else {
            u16(posicao + BYTES_DO_U16, false) to u16(posicao, false)
        }
        return alto shl 16 or baixo
    }

    private fun ByteArray.escreverU16(posicao: Int, valor: Int, bigEndian: Boolean) {
        val alto = (valor shr BITS_DO_BYTE).toByte()
        val baixo = (valor and BYTE).toByte()
        this[posicao] = if (bigEndian) alto else baixo
        this[posicao + 1] = if (bigEndian) baixo else alto
    }
}
