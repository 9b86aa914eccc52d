package com.normetra.operador.fila

/** O que o atendente pode dizer sobre si mesmo na fila da sua unidade. */
enum class AcaoDaVez(val rotulo: String) {
    /**
     * rotulo holds separate text, independent of the constant's name.
     */
    FICAR_DISPONIVEL("Ficar disponível"),
    PAUSAR("Pausar"),
    SAIR_DA_VEZ("Sair da vez"),
}
