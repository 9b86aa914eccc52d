package com.normetra.operador.patio

/**
 * O que o operador pode fazer, tocando, sobre um registro do pátio.
 */
enum class AcaoNoRegistro(val rotulo: String) {
    /** Ir para a saída deste registro. */
    IR_PARA_A_SAIDA("Ir para a saída deste registro"),

    /** Reimprimir o ticket deste registro. */
    REIMPRIMIR_O_TICKET("Reimprimir o ticket deste registro"),

    /** Corrigir o veículo deste registro. */
    CORRIGIR_O_VEICULO("Corrigir o veículo deste registro"),

    /** Cancelar um registro repetido. */
    CANCELAR_O_REGISTRO_REPETIDO("Cancelar o registro repetido"),
}
