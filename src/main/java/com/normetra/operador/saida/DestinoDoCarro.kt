/*
 * The two places the car can be at exit, each with its screen rotulo.
 */
package com.normetra.operador.saida

enum class DestinoDoCarro(val rotulo: String) {
    COM_O_CLIENTE("Cliente já está com o carro"),
    BUSCAR("Precisa buscar o carro (pedir retirada)"),
}
