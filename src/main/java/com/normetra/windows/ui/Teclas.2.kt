package com.normetra.windows.ui

import com.normetra.operador.patio.ComplementoDaEntrada
import com.normetra.operador.patio.NovaEntradaViewModel

/**
 * Cada botão da placa falando diretamente com a tela.
 */
fun ComandoDaPlaca.aplicar(alvo: AlvoDaPlaca) {
    when (this) {
        is ComandoDaPlaca.Teclar -> alvo.teclar(tecla)
        ComandoDaPlaca.Apagar -> alvo.apagar()
        ComandoDaPlaca.Limpar -> alvo.limpar()
        // Registrar goes to confirmar. With alvoDaNovaEntrada, the first press registers, and once
        // registrada is set it acts like Voltar.
        ComandoDaPlaca.Registrar -> alvo.confirmar()
        ComandoDaPlaca.Voltar -> alvo.voltar()
    }
}

/**
 * Cada tecla do valor aplicada ao alvo.
 */
fun ComandoDoValor.aplicar(alvo: AlvoDoValor) {
    when (this) {
        is ComandoDoValor.Digito -> alvo.teclar(digito)
        ComandoDoValor.Apagar -> alvo.apagar()
        // Confirmar passes no value. The target works from what it has already gathered.
        ComandoDoValor.Confirmar -> alvo.confirmar()
    }
}

/**
 * A planilha da nova entrada levando a prancheta junto.
 *
 * @param complemento a prancheta pode ter trocado durante a digitação, e o
 * registro final usa a que estiver lá no momento.
 */
fun alvoDaNovaEntrada(
    entrada: NovaEntradaViewModel,
    complemento: () -> ComplementoDaEntrada,
    aoVoltar: () -> Unit,
): AlvoDaPlaca = AlvoDaPlaca(
    teclar = entrada::teclar,
    apagar = entrada::apagar,
    limpar = entrada::limpar,
    confirmar = {
        // Depois do registro o Enter passa a voltar.
        val estado = entrada.estado.value
        if (estado.registrada == null) entrada.registrar(complemento()) else aoVoltar()
    },
    voltar = aoVoltar,
)
