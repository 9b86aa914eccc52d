/*
 * Drives the screen that registers this device with a unit: it keeps an `EstadoDoAparelho` in a
 * state flow, validates the chosen unit and name, and submits a `Dispositivo` through the injected
 * `registrar` function. The incoming unit list feeds the state, and it can trigger one automatic
 * registration when a previously saved unit reappears. Outcomes either store the unit and name and
 * call `aoFicarPronto`, or become a Portuguese error message in `erro`.
 */
package com.normetra.operador.aparelho

import com.normetra.operador.armazenamento.Preferencias
import com.normetra.operador.sessao.MensagensDaEntrada
import com.normetra.operador.sincronizacao.Unidade
import com.normetra.sync.Dispositivo
import com.normetra.sync.MotivoDaRecusa
import com.normetra.sync.RespostaInvalida
import com.normetra.sync.ResultadoDoRegistro
import com.normetra.sync.SemUsuarioLogado
import com.normetra.sync.TipoDeDispositivo
import java.io.IOException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

private const val CHAVE_UNIDADE = "aparelho_unidade_id"
private const val CHAVE_NOME = "aparelho_nome"

/**
 * Refusal reasons missing from this map fall back to `MensagensDaEntrada.doErro` with the reason's
 * code.
 */
private val mensagensDoAparelho: Map<MotivoDaRecusa, String> =
    mapOf(
        MotivoDaRecusa.PEDIDO_INVALIDO to "O servidor recusou os dados do aparelho.",
        MotivoDaRecusa.UNIDADE_DESCONHECIDA to "Unidade não encontrada no servidor.",
        MotivoDaRecusa.SEM_PERMISSAO to "Você não tem vínculo com esta unidade.",
        MotivoDaRecusa.DISPOSITIVO_BLOQUEADO to "Este aparelho está bloqueado. Fale com o gestor da rede.",
        MotivoDaRecusa.DISPOSITIVO_DE_OUTRA_UNIDADE to "Este aparelho já está registrado em outra unidade.",
        MotivoDaRecusa.CHAVE_DIFERENTE to "A chave deste aparelho não confere com a registrada. Fale com o suporte.",
        MotivoDaRecusa.CHAVE_EM_USO to "A chave deste aparelho já é de outro aparelho. Fale com o suporte.",
    )

class AparelhoViewModel(
    private val escopo: CoroutineScope,
    unidades: Flow<List<Unidade>>,
    private val identidade: IdentidadeDoAparelho,
    private val registrar: suspend (Dispositivo) -> ResultadoDoRegistro,
    private val preferencias: Preferencias,
    private val modelo: String,
    private val tipo: TipoDeDispositivo,
    private val aoFicarPronto: (AparelhoPronto) -> Unit,
) {
    // A name saved by an earlier successful registration wins, and the device model is only the
    // default.
    private val atual = MutableStateFlow(EstadoDoAparelho(nome = preferencias.ler(CHAVE_NOME) ?: modelo))
    val estado: StateFlow<EstadoDoAparelho> = atual.asStateFlow()
    // Set once and never reset, so later list emissions never re-trigger automatic registration.
    private var registroAutomaticoFeito = false

    init {
        // Collection lasts as long as `escopo`, and every emission replaces the whole unit list.
        escopo.launch { unidades.collect { receberUnidades(it) } }
    }

    fun escolherUnidade(id: String) {
        atual.update { it.copy(unidadeSelecionada = id, erro = null) }
    }

    fun mudarNome(nome: String) {
        atual.update { it.copy(nome = nome, erro = null) }
    }

    fun registrar() {
        val estado = atual.value
        // Ignoring calls while a request is in flight keeps two registrations from running at
        // once.
        if (estado.registrando) return
        val unidade =
            estado.unidades.firstOrNull { it.id == estado.unidadeSelecionada }
                ?: return falhar("Escolha a unidade.")
        if (estado.nome.isBlank()) return falhar("Informe o nome do aparelho.")
        // `registrando` is set before launching, so a call arriving before the coroutine starts
        // already hits the guard above.
        atual.value = estado.copy(registrando = true, erro = null)
        escopo.launch { registrarNa(unidade, estado.nome.trim()) }
    }

    private fun receberUnidades(unidades: List<Unidade>) {
        atual.update { it.copy(unidades = unidades) }
        val guardada = preferencias.ler(CHAVE_UNIDADE)
        // Registra sozinho uma única vez, quando a unidade já guardada aparece na lista.
        if (registroAutomaticoFeito || unidades.none { it.id == guardada }) return
        registroAutomaticoFeito = true
        atual.update { it.copy(unidadeSelecionada = guardada) }
        // This goes through the same validation, so a blank saved name ends in an error, and no
        // automatic retry follows because the flag is already set.
        registrar()
    }

    private suspend fun registrarNa(
        unidade: Unidade,
        nome: String,
    ) {
        // `Uuid.parse` needs the unit id in standard UUID text form.
        val dispositivo =
            Dispositivo(
                id = identidade.id(),
                unidadeId = Uuid.parse(unidade.id),
                nome = nome,
                tipo = tipo,
                modelo = modelo,
                chavePublica = identidade.chavePublica(),
            )
        // Only these three exception types become messages, and any other exception escapes the
        // coroutine with `registrando` still true.
        val resultado =
            try {
                registrar(dispositivo)
            } catch (_: IOException) {
                return falhar("Sem conexão com a internet. Tente de novo.")
            } catch (logado: SemUsuarioLogado) {
                return falhar("Sessão encerrada. Entre de novo.")
            } catch (invalida: RespostaInvalida) {
                return falhar("Resposta inesperada do servidor. Tente de novo.")
            }
        when (resultado) {
            is ResultadoDoRegistro.Registrado -> pronto(unidade, nome, resultado)
            is ResultadoDoRegistro.Recusado -> falhar(mensagemDaRecusa(resultado))
        }
    }

    private fun pronto(
        unidade: Unidade,
        nome: String,
        registrado: ResultadoDoRegistro.Registrado,
    ) {
        // Saving only on success is what lets the next start find the unit and register
        // automatically.
        preferencias.gravar(CHAVE_UNIDADE, unidade.id)
        preferencias.gravar(CHAVE_NOME, nome)
        atual.update { it.copy(registrando = false) }
        // `registrando` is cleared before the callback, so the state is already idle when the
        // caller reacts.
        aoFicarPronto(AparelhoPronto(unidade, registrado.id, registrado.codigo))
    }

    private fun falhar(mensagem: String) {
        atual.update { it.copy(registrando = false, erro = mensagem) }
    }

    private fun mensagemDaRecusa(recusa: ResultadoDoRegistro.Recusado): String {
        // A refusal without a parsed reason shows the raw status, for example a 500 gives "(HTTP
        // 500)".
        val motivo =
            recusa.motivo
                ?: return "Não foi possível registrar o aparelho (HTTP ${recusa.status})."
        return mensagensDoAparelho[motivo] ?: MensagensDaEntrada.doErro(motivo.codigo)
    }
}
