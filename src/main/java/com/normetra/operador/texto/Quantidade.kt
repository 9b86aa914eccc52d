package com.normetra.operador.texto

/** "1 permanente", "3 permanentes", "0 permanentes". */
fun quantidade(numero: Int, singular: String, plural: String): String =
    if (numero == 1) "1 $singular" else "$numero $plural"
