/*
 * Models where print output goes, as a Windows queue, a network address with port, or a bare port
 * name, and turns each into a string id and back. Each variant's id marks its kind with a prefix,
 * and the companion doId reads that prefix to rebuild the variant, so ids can be stored and
 * restored. FilaDoWindows and Rede also become an ImpressoraConhecida with 80 mm paper.
 */
package com.normetra.windows.impressao

import com.normetra.operador.impressao.ImpressoraConhecida
import com.normetra.operador.impressao.LarguraDoPapel

sealed interface DestinoDaImpressora {
    val id: String

    data class FilaDoWindows(val nome: String) : DestinoDaImpressora {
        override val id: String get() = "$PREFIXO_DA_FILA$nome"

        fun impressora(sistema: String = "Windows"): ImpressoraConhecida =
            ImpressoraConhecida(id, "$nome · $sistema", LarguraDoPapel.MM_80)
    }

    data class Rede(val endereco: String, val porta: Int) : DestinoDaImpressora {
        override val id: String get() = "$PREFIXO_DA_REDE$endereco$SEPARADOR_DA_PORTA$porta"

        fun impressora(): ImpressoraConhecida =
            ImpressoraConhecida(id, "Rede · $endereco:$porta", LarguraDoPapel.MM_80)

        companion object {
            fun ler(endereco: String, porta: String): EnderecoLido {
                val ip = endereco.trim()
                if (ip.isEmpty()) {
                    return EnderecoLido.Invalido("Informe o IP da impressora, como 192.168.0.50.")
                }
                if (!ENDERECO_VALIDO.matches(ip)) {
                    return EnderecoLido.Invalido("IP inválido: use só números e pontos, como 192.168.0.50.")
                }

                val texto = porta.trim().ifEmpty { "9100" }
                val numero = texto.toIntOrNull()
                if (numero == null || numero !in PORTAS_TCP) {
                    return EnderecoLido.Invalido("Porta de 1 a 65535 (a da térmica costuma ser 9100).")
                }

                return EnderecoLido.Valido(Rede(ip, numero))
            }

            internal fun doId(id: String): Rede? {
                val semPrefixo = id.removePrefix(PREFIXO_DA_REDE)
                val posicao = semPrefixo.substringBeforeLast(SEPARADOR_DA_PORTA)
                val porta = id.substringAfterLast(SEPARADOR_DA_PORTA).toIntOrNull()
                return porta?.let { Rede(posicao, it) }
            }
        }
    }

    data class PortaCom(val nome: String) : DestinoDaImpressora {
        override val id: String get() = nome
    }

    companion object {
        /**
         * Any id without a known prefix, including COM names, becomes PortaCom, whose id is the
         * name itself.
         */
        fun doId(id: String): DestinoDaImpressora? = when {
            id.startsWith(PREFIXO_DA_FILA) -> FilaDoWindows(id.removePrefix(PREFIXO_DA_FILA))
            id.startsWith(PREFIXO_DA_REDE) -> Rede.doId(id)
            else -> PortaCom(id)
        }
    }
}
