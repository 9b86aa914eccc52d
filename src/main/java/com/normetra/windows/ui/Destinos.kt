package com.normetra.windows.ui

import androidx.compose.ui.input.key.Key
import com.normetra.operador.navegacao.NavegacaoDoOperador

/**
 * Trata a tecla como atalho da unidade: a tecla de atualizar chama [atualizar] quando a tela
 * é atualizável, e as demais abrem o destino correspondente. Devolve se a tecla foi tratada.
 */
fun atalhoDaUnidade(
    tecla: Key,
    navegacao: NavegacaoDoOperador,
    atualizavel: Boolean,
    atualizar: () -> Unit,
): Boolean {
    // The refresh key is checked first and always consumed, even on a screen that cannot be
    // refreshed.
    if (Teclas.atualiza(tecla)) {
        if (atualizavel) atualizar()
        return true
    }
    // Unmapped keys return false so the caller can handle them.
    val destino = DestinoDoOperador.doAtalho(tecla) ?: return false
    destino.abrirEm(navegacao)
    return true
}
