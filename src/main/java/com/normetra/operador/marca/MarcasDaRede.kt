package com.normetra.operador.marca

import com.normetra.auth.MarcaDaRede
import com.normetra.auth.RedeParaLogin
import java.io.IOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Guarda e serve as marcas das redes que o aparelho já visitou.
 *
 * A tela de entrada lê daqui o nome, os logos e as cores da rede.
 */
class MarcasDaRede(
    private val logos: LogosGuardados,
    /** Baixa a imagem de uma URL. Devolve `null` se não conseguir. */
    private val baixar: suspend (url: String) -> ByteArray?,
    private val escopo: CoroutineScope,
    private val contexto: CoroutineContext,
) {
    /** Sobe a cada marca gravada e a cada logo guardado; a tela se refaz por ele. */
    private val versao = MutableStateFlow(0)
    val alteracoes: StateFlow<Int> = versao.asStateFlow()

    /**
     * Guarda a marca e volta já, sem esperar o logo.
     */
    fun atualizar(rede: RedeParaLogin) {
        // Returns before the save runs, so a naTela call made right after may still show the
        // previous brand.
        escopo.launch(contexto) {
            logos.gravar(MarcaGuardada(slug = rede.slug, nome = rede.nome, marca = rede.marca))
            // Bumped before any download, so the name and colors appear without waiting for the
            // logos.
            versao.update { it + 1 }
            // Baixa só os logos que ainda não estão guardados.
            val pendentes = rede.marca.urls.filter { logos.logo(it) == null }
            // Downloads run one after another; a URL whose download fails stays unstored and is
            // tried again on the next atualizar.
            pendentes.forEach { url ->
                baixar(url)?.let { guardar(url, it) } // Sem imagem baixada, nada é guardado.
            }
        }
    }

    /**
     * O que a tela de entrada deve mostrar agora.
     */
    fun naTela(rede: RedeDaEntrada?): MarcaNaTela {
        if (rede == null) return MarcaNaTela.NORMETRA
        // A última marca guardada só vale se for da mesma rede.
        val ultima = logos.ultima()?.takeIf { it.slug == rede.slug }
        // Sem nome conhecido, mostra a marca NORMETRA.
        val nome = rede.nome ?: ultima?.nome ?: return MarcaNaTela.NORMETRA
        // A saved brand from another network was discarded above, so this network's name is shown
        // with SEM_MARCA.
        val marca = ultima?.marca ?: MarcaDaRede.SEM_MARCA
        return MarcaNaTela(
            nomeDaRede = nome,
            logoClaro = marca.logoClaro?.let { logos.logo(it) }, // null se o logo não estiver guardado.
            logoEscuro = marca.logoEscuro?.let { logos.logo(it) },
            cores = marca.cores,
        )
    }

    /**
     * Falha ao gravar o logo é ignorada: sem gravação, a versão não sobe.
     */
    private fun guardar(url: String, png: ByteArray) {
        try {
            logos.guardarLogo(url, png)
        } catch (_: IOException) {
            return
        }
        versao.update { it + 1 }
    }
}
