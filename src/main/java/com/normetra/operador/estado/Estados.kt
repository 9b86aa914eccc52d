package com.normetra.operador.estado

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.reflect.KClass

/**
 * Executa [acao] com o valor atual de um [MutableStateFlow] apenas quando
 * esse valor é uma instância de [tipo].
 *
 * @param tipo O [KClass] do tipo esperado.
 * @param acao Função a ser executada com o estado já convertido para [tipo].
 */
fun <B : Any, T : B> MutableStateFlow<B>.quandoFor(
    tipo: KClass<T>,
    acao: (T) -> Unit
) {
    // Read the state once, so the type check and the action use the same value even if another
    // thread updates it.
    val atual = value
    if (tipo.isInstance(atual)) {
        // T is erased at runtime, so isInstance above is the only real type check.
        @Suppress("UNCHECKED_CAST")
        acao(atual as T)
    }
}
