package com.normetra.operador.impressao

import com.normetra.operador.impressao.redelocal.CelularesPareados
import com.normetra.operador.impressao.redelocal.ConviteNoQr
import com.normetra.operador.impressao.redelocal.SessaoDePareamento
import com.powersync.PowerSyncException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

private const val ERRO_AO_GRAVAR = "N\u00e3o foi poss\u00edvel gravar a marca no aparelho. Tente de novo."

/**
 * Estado da tela da impressão dos celulares.
 *
 * Junta num único estado a marca gravada no aparelho, o andamento da gravação,
 * o código de pareamento aberto, o convite que vai no QR, os celulares pareados
 * e a impressora publicada. As ações de gravar a marca, abrir e fechar o
 * pareamento e esquecer um celular chegam por parâmetro.
 */
class ImpressaoDosCelularesViewModel(
    private val escopo: CoroutineScope,
    private val padrao: Flow<Boolean>,
    private val marcarPadrao: suspend (Boolean) -> Unit,
    private val sessao: SessaoDePareamento,
    private val celulares: CelularesPareados,
    private val enderecos: List<String>,
    private val porta: Int,
    impressora: Flow<String?>,
) {
    private val andamento = MutableStateFlow(Andamento())

    /**
     * Eager start keeps this state current even with no collector. Until all five flows have
     * emitted, it holds the initial value, which already carries the addresses.
     */
    val estado: StateFlow<EstadoDaImpressaoDosCelulares> =
        combine(
            padrao,
            andamento,
            sessao.codigo,
            celulares.celulares,
            impressora,
        ) { marcado, andamento, codigo, pareados, publicada ->
            // O convite usa o primeiro endereço local conhecido.
            val conviteNoQr = codigo?.let { codigo ->
                enderecos.firstOrNull()?.let { ip ->
                    ConviteNoQr(ip, porta, codigo.codigo).texto()
                }
            }
            // The QR invite is null when no pairing code is open or no local address is known.
            EstadoDaImpressaoDosCelulares(
                marcado,
                andamento.gravando,
                andamento.erro,
                codigo,
                conviteNoQr,
                enderecos,
                pareados,
                publicada,
            )
        }.stateIn(
            scope = escopo,
            started = SharingStarted.Eagerly,
            initialValue = EstadoDaImpressaoDosCelulares(enderecos = enderecos),
        )

    /**
     * Inverte a marca gravada no aparelho. Ignora o toque enquanto uma
     * gravação está em andamento; se a gravação falhar, guarda a mensagem de erro.
     */
    fun alternarPadrao() {
        // The new value is taken from this snapshot, so the toggle inverts what the screen
        // currently shows.
        val atual = estado.value
        if (atual.gravando) return
        // Setting this before launching blocks repeat taps and clears any earlier error.
        andamento.value = Andamento(gravando = true)
        escopo.launch {
            try {
                marcarPadrao(!atual.imprimeOsDosCelulares)
                // Success clears both the in-progress flag and any stored error.
                andamento.value = Andamento()
            } catch (e: PowerSyncException) {
                // Only PowerSyncException is turned into a message. Recording the error also
                // clears the flag, so the user can retry.
                andamento.value = Andamento(erro = ERRO_AO_GRAVAR)
            }
        }
    }

    fun abrirPareamento() = sessao.abrir()

    fun fecharPareamento() = sessao.fechar()

    fun esquecer(celularId: String) = celulares.esquecer(celularId)

    private data class Andamento(val gravando: Boolean = false, val erro: String? = null)
}
