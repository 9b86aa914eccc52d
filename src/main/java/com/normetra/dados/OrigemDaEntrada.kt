package com.normetra.dados

/** De onde veio a entrada: digitada à mão ou lida pelo OCR do celular. */
enum class OrigemDaEntrada(val valor: String) {
    /**
     * Use valor, not the enum name, as the text form. The two differ in case.
     */
    MANUAL("manual"), OCR_CELULAR("ocr_celular")
}
