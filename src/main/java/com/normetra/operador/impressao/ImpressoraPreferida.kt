package com.normetra.operador.impressao

import com.normetra.operador.armazenamento.Preferencias

/** Chaves pelas quais a impressora escolhida fica marcada no armazenamento local. */
private const val CHAVE_ID = "impressora_id"
private const val CHAVE_NOME = "impressora_nome"

/** O papel é guardado pelo nome do enum. */
private const val CHAVE_PAPEL = "impressora_papel"

/**
 * A impressora que o operador escolheu, guardada nas preferências locais.
 */
class ImpressoraPreferida(
    private val preferencias: Preferencias,
) {
    /**
     * A impressora escolhida, ou null se falta alguma das chaves ou o papel não é conhecido.
     */
    fun ler(): ImpressoraConhecida? {
        val id = preferencias.ler(CHAVE_ID) ?: return null
        val nome = preferencias.ler(CHAVE_NOME) ?: return null
        // A missing paper value, or a name that is no longer an enum entry, discards the whole
        // choice instead of guessing a width.
        val papel =
            LarguraDoPapel.entries.find { it.name == preferencias.ler(CHAVE_PAPEL) }
                ?: return null
        return ImpressoraConhecida(id, nome, papel)
    }

    /** Guarda [impressora] como a escolhida. */
    fun escolher(impressora: ImpressoraConhecida) {
        // The three keys are written separately; ler returns null unless all three are present and
        // valid.
        preferencias.gravar(CHAVE_ID, impressora.id)
        preferencias.gravar(CHAVE_NOME, impressora.nome)
        preferencias.gravar(CHAVE_PAPEL, impressora.papel.name)
    }

    /**
     * Apaga a impressora escolhida.
     */
    fun esquecer() {
        listOf(CHAVE_ID, CHAVE_NOME, CHAVE_PAPEL).forEach(preferencias::apagar)
    }
}
