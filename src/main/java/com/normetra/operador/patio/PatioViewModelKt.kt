@file:JvmName("PatioViewModelKt")

package com.normetra.operador.patio

import com.normetra.dominio.TecladoDePlaca

/** Texto do selo de mensalista. */
const val SELO_DO_MENSALISTA = "Mensalista"

/** Projeção da estadia para o item mostrado na tela, com a entrada na hora da unidade. */
fun EstadiaNoPatio.item(horario: HorarioDaUnidade): ItemDoPatio =
    ItemDoPatio(
        id,
        placa,
        numeroTicket,
        horario.daEntrada(entradaEm),
        mensalista,
    )

/**
 * O prefixo já preenchido do teclado, até a primeira posição vazia.
 */
val TecladoDePlaca.digitado: String get() = caracteres.takeWhile { it != null }.joinToString("")

/** Só os carros cuja placa começa com o que foi digitado. */
fun List<EstadiaNoPatio>.comPlacaComecandoPor(
    digitado: String,
    horario: HorarioDaUnidade,
): List<ItemDoPatio> = filter { (it.placa ?: "").startsWith(digitado) }.map { it.item(horario) }
