/*
 * Pairs an Estadia with a Plano; neither may be null.
 */
package com.normetra.calculo

data class EstadiaDeMensalista(val estadia: Estadia, val plano: Plano)
