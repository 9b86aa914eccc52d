package com.normetra.operador.impressao.redelocal

import com.normetra.dados.Timestamptz
import com.normetra.operador.armazenamento.Cifrador
import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.armazenamento.decifrarOuNulo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Os celulares que este Windows já aceitou, guardados em [Preferencias] como uma lista JSON.
 *
 * A chave de cada um vai cifrada pelo [Cifrador]. Para fora só sai o [CelularPareado], nunca o registro
 * com a chave.
 */
class CelularesPareados(
    private val preferencias: Preferencias,
    private val cifrador: Cifrador,
) {
    /**
     * Read once at construction; afterwards only gravar updates it.
     */
    private val atuais = MutableStateFlow(lerTodos().map { it.celular })

    /** Os celulares pareados agora. */
    val celulares: StateFlow<List<CelularPareado>> = atuais.asStateFlow()

    /** A chave simétrica do celular, ou `null` se ele não estiver pareado ou a chave não decifrar. */
    fun chave(celularId: String): ByteArray? {
        // Reads storage on each call instead of the flow, which carries no keys.
        val pareado = lerTodos().firstOrNull {
            it.celular.celularId == celularId
        } ?: return null
        return cifrador.decifrarOuNulo(pareado.chaveCifrada)
    }

    /** Guarda o celular aceito. Parear de novo o mesmo celular substitui o registro anterior. */
    fun parear(celular: CelularPareado, chave: ByteArray) {
        // The old entry is dropped before appending, so a re-paired phone ends up last in the
        // list.
        val pareados = lerTodos().filterNot { it.celular.celularId == celular.celularId }
        gravar(pareados + Pareado(celular, cifrador.cifrar(chave)))
    }

    /** Tira o celular da lista de pareados. */
    fun esquecer(celularId: String) {
        val pareados = lerTodos().filterNot { it.celular.celularId == celularId }
        gravar(pareados)
    }

    private fun gravar(lista: List<Pareado>) {
        // Storage is written before the flow changes, so if the write throws, observers keep the
        // previous list.
        val json = JsonArray(lista.map(::emJson)).toString()
        preferencias.gravar(CHAVE_DA_LISTA, json)
        atuais.value = lista.map { it.celular }
    }

    private fun emJson(pareado: Pareado): JsonObject = buildJsonObject {
        put(ID, pareado.celular.celularId)
        put(NOME, pareado.celular.nome)
        put(PAREADO_EM, Timestamptz.escrever(pareado.celular.pareadoEm))
        // Já cifrada em parear: nunca é gravada em claro.
        put(CHAVE, pareado.chaveCifrada)
    }

    private fun lerTodos(): List<Pareado> {
        return try {
            val bruto = preferencias.ler(CHAVE_DA_LISTA) ?: return emptyList()
            // One bad entry empties the whole read, and the next parear or esquecer then
            // overwrites the stored list with what was read.
            Json.parseToJsonElement(bruto).jsonArray.map(::deJson)
        } catch (erro: IllegalArgumentException) {
            // Um registro corrompido não pode travar a tela que o esqueceria.
            emptyList()
        } catch (erro: NoSuchElementException) {
            // Campo faltando no registro: mesmo tratamento do registro corrompido.
            emptyList()
        }
    }

    private fun deJson(elemento: JsonElement): Pareado {
        val json = elemento.jsonObject
        fun texto(nome: String): String = json.getValue(nome).jsonPrimitive.content
        // A timestamp that does not parse becomes an IllegalArgumentException, which lerTodos
        // catches.
        val pareadoEm = requireNotNull(Timestamptz.ler(texto(PAREADO_EM)))
        return Pareado(
            celular = CelularPareado(
                celularId = texto(ID),
                nome = texto(NOME),
                pareadoEm = pareadoEm,
            ),
            chaveCifrada = texto(CHAVE),
        )
    }

    private data class Pareado(val celular: CelularPareado, val chaveCifrada: String)
}

/**
 * These names are the stored format, so renaming any of them makes existing pairings unreadable.
 */
private const val CHAVE_DA_LISTA = "celulares_pareados"
private const val ID = "celular_id"
private const val NOME = "nome"
private const val PAREADO_EM = "pareado_em"
private const val CHAVE = "chave_cifrada"
