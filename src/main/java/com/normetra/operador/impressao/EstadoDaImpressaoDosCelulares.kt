package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.CelularPareado
import com.normetra.operador.impressao.redelocal.CodigoAberto

/** O estado da tela de impressão dos celulares e tablets. */
data class EstadoDaImpressaoDosCelulares(
    /** Se este computador imprime os tickets dos celulares e tablets. */
    val imprimeOsDosCelulares: Boolean = false,

    /** Trabalho em curso. */
    val gravando: Boolean = false,

    /** Erro da última ação. */
    val erro: String? = null,

    /** O código aberto, se houver. */
    val codigo: CodigoAberto? = null,

    /** O QR que os celulares e tablets leem. */
    val qr: String? = null,

    /** Os endereços de rede deste computador. Vazio quer dizer: o computador não está em rede. */
    val enderecos: List<String> = emptyList(),

    /** Os celulares e tablets pareados. */
    val celulares: List<CelularPareado> = emptyList(),

    /** O nome da impressora que os celulares e tablets usam para imprimir sem QR. `null` quer dizer:
     *  nenhuma. */
    val impressoraPublicada: String? = null,
) {
    /** Não há como o celular ou o tablet chegar a este computador. */
    val semRede: Boolean get() = enderecos.isEmpty()

    /** Há impressora publicada para o uso sem QR. */
    val atendeSemQr: Boolean get() = impressoraPublicada != null

    /** A linha que descreve a impressão sem QR: qual impressora está publicada, ou como publicar uma. */
    val semQr: String
        get() =
            if (impressoraPublicada != null)
                "Os celulares e tablets da unidade usam este computador sem QR, pela impressora " +
                    "$impressoraPublicada."
            else
                "Escolha a impressora deste computador para que os celulares e tablets da unidade " +
                    "o usem sem QR."
}
