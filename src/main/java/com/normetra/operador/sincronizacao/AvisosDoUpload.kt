package com.normetra.operador.sincronizacao

import com.normetra.sync.AvisoGuardado
import com.normetra.sync.EstadoDaConexao
import com.normetra.sync.GuardaDeAvisos
import com.normetra.sync.OperacaoRejeitada
import com.normetra.sync.OuvinteDoUpload
import com.normetra.sync.UploadDescartado
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Junta os avisos sobre o envio: as operações que o servidor recusou e os lotes que ele
 * descartou. Cada aviso é gravado em [GuardaDeAvisos] e mostrado em [avisos]; o id de cada
 * aviso impede que o mesmo apareça duas vezes na tela.
 */
class AvisosDoUpload(
    private val guardados: GuardaDeAvisos,
    private val agora: () -> Instant,
    // Escopo em que a marcação de "visto" é gravada sem prender quem dispensou o aviso.
    private val escopo: CoroutineScope,
) : OuvinteDoUpload {

    private val estado = MutableStateFlow<List<AvisoDoUpload>>(emptyList())
    val avisos: StateFlow<List<AvisoDoUpload>> = estado.asStateFlow()

    /**
     * Mostra os avisos guardados que ainda não foram vistos. Se a leitura falhar, nada é
     * mostrado e o erro é ignorado.
     */
    suspend fun carregar() {
        runCatching { guardados.naoVistos() }
            .onSuccess { mostrar(it) }
    }

    override suspend fun operacoesRejeitadas(operacoes: List<OperacaoRejeitada>) {
        guardar(
            operacoes.map { rejeitada ->
                val (texto, dinheiro) = textoDaRejeicao(rejeitada)
                AvisoGuardado(
                    id = "${rejeitada.idDaOperacao}|${rejeitada.codigo ?: ""}",
                    texto = texto,
                    tabela = rejeitada.operacao.table,
                    dinheiro = dinheiro,
                    lancada = rejeitada.json(),
                )
            }
        )
    }

    override suspend fun loteDescartado(descartado: UploadDescartado) {
        // One money operation is enough to mark the whole discarded batch as money.
        val dinheiro = descartado.operacoes.any { registroDa(it).dinheiro }
        val s = EstadoDaConexao.registros(descartado.operacoes.size)
        val texto = "O servidor recusou um envio de $s (${descartado.erro ?: "erro não informado"}). " +
            "Eles não foram aplicados no servidor e ficaram guardados neste aparelho." +
            if (dinheiro) " Confira o valor no caixa." else ""
        guardar(
            listOf(
                AvisoGuardado(
                    id = "descarte:${descartado.id}",
                    texto = texto,
                    tabela = null,
                    dinheiro = dinheiro,
                )
            )
        )
    }

    /**
     * Tira o aviso da tela na hora e grava, em segundo plano, que ele foi visto; uma falha
     * nessa gravação é ignorada.
     */
    fun dispensar(aviso: AvisoDoUpload) {
        estado.update { atuais -> atuais.filterNot { it.id == aviso.id } }
        // The time is taken at dismissal, not when the background write runs.
        val em = agora()
        escopo.launch { runCatching { guardados.marcarVisto(aviso.id, em) } }
    }

    private suspend fun guardar(novos: List<AvisoGuardado>) {
        // Writes before showing, so if the write throws, nothing is shown and the error reaches
        // the caller.
        guardados.gravar(novos, agora())
        mostrar(novos)
    }

    private fun mostrar(guardados: List<AvisoGuardado>) {
        estado.update { atuais ->
            val naTela = atuais.map { it.id }.toSet()
            // Keeps what is already on screen first and appends only new ids; duplicates inside
            // the same batch keep the first one.
            atuais +
                guardados
                    .filterNot { it.id in naTela }
                    .distinctBy { it.id }
                    .map { AvisoDoUpload(it.id, it.texto, it.tabela, it.dinheiro) }
        }
    }

    /**
     * Resolve o texto de uma rejeição. Em ordem: a frase do registro para o motivo conhecido,
     * a frase montada pelo registro com o motivo e os campos, e por último o texto padrão com
     * o nome do registro, a placa e o motivo. Devolve também se o aviso é de dinheiro.
     */
    private fun textoDaRejeicao(rejeitada: OperacaoRejeitada): Pair<String, Boolean> {
        val operacao = rejeitada.operacao
        val registro = registroDa(operacao)
        val dados = operacao.opData ?: emptyMap()
        // The plate must be a String or absent; any other value type throws here.
        val placa = dados["placa"] as String?
        val daPlaca = if (placa != null) " ${registro.antesDaPlaca} $placa" else ""
        val conhecido = rejeitada.motivo
        if (conhecido != null) {
            // Both the known phrase and the record's built phrase return as money notices,
            // whatever the record's money flags say.
            registro.frases[conhecido]?.let { return it to true }
        }
        // With no known reason, the server code is shown as the reason text.
        val motivo = if (conhecido == null) rejeitada.codigo ?: "motivo não informado"
        else registro.motivos[conhecido] ?: textoDoMotivo(conhecido)
        registro.frase?.let { return it(motivo, dados) to true }
        val dinheiro = registro.dinheiro || conhecido in registro.motivosDeDinheiro
        return ("${registro.nome}$daPlaca não foi ${registro.aceito}: $motivo." +
            if (dinheiro) " Confira o valor no caixa." else "") to dinheiro
    }
}
