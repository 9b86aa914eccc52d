/*
 * Models the print queue's events as a closed set of cases, each carrying one step's data and
 * building its own log line in texto from those fields. Since the interface is sealed, a when over
 * it can cover every case without else.
 */
package com.normetra.operador.impressao

import kotlin.time.Instant

sealed interface EventoDaFila {
	/** Descrição do evento em texto. */
	val texto: String

	data class Lida(val pendentes: Int) : EventoDaFila {
		override val texto: String get() = "fila lida: $pendentes pendente(s)"
	}

	data class Recebido(
		val pedidoId: String,
		val tipo: TipoDoPedido,
		val pedidoEm: Instant?,
	) : EventoDaFila {
		override val texto: String
			get() {
				// A null instant is shown as a fixed placeholder text rather than the word null.
				val data = pedidoEm ?: SEM_DATA
				return "pedido $pedidoId recebido (${tipo.valor}, pedido em $data)"
			}
	}

	data class Aguardando(
		val pedidoId: String,
		val estadiaId: String?,
	) : EventoDaFila {
		override val texto: String
			get() = "pedido $pedidoId aguardando a estadia $estadiaId"
	}

	data class Impresso(val pedidoId: String) : EventoDaFila {
		override val texto: String get() = "pedido $pedidoId impresso"
	}

	data class Falhou(val pedidoId: String, val motivo: String?) : EventoDaFila {
		override val texto: String get() = "pedido $pedidoId falhou: $motivo"
	}

	/** O pedido foi marcado como impresso sem ter sido impresso. */
	data class Expirado(val pedidoId: String) : EventoDaFila {
		override val texto: String
			get() = "pedido $pedidoId expirado: marcado impresso sem imprimir"
	}

	/** Erro de um pedido, ou fora dos pedidos quando [pedidoId] é nulo. */
	data class Erro(val pedidoId: String?, val erro: Throwable) : EventoDaFila {
		override val texto: String
			get() {
				val origem = if (pedidoId == null) ERRO_FORA_DOS_PEDIDOS else "erro no pedido $pedidoId"
				// The full stack trace, causes included, follows the prefix, so this text spans
				// several lines.
				return "$origem: ${erro.stackTraceToString()}"
			}
	}

	companion object {
		private const val SEM_DATA = "data ilegível"
		private const val ERRO_FORA_DOS_PEDIDOS = "erro fora dos pedidos"
	}
}
