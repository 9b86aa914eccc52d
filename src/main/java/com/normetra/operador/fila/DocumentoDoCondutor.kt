package com.normetra.operador.fila

/** O documento de identidade do condutor. */
enum class DocumentoDoCondutor(val valor: String, val rotulo: String) {
    /**
     * valor is a lowercase code distinct from rotulo: CNH stores "cnh".
     */
    CNH("cnh", "CNH"),
    RG("rg", "RG"),
    RNE("rne", "RNE"),
    PASSAPORTE("passaporte", "Passaporte"),
    OUTRO("outro", "Outro")
}
