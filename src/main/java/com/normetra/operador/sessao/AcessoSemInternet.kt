package com.normetra.operador.sessao

import com.normetra.auth.PinOffline
import com.normetra.auth.ResultadoDoPin
import com.normetra.auth.SituacaoDoPin
import com.normetra.cripto.Cripto
import com.normetra.operador.aparelho.AparelhoPronto
import kotlin.coroutines.CoroutineContext
import kotlin.time.Instant
import kotlinx.coroutines.withContext

private const val CHAVE_DO_ACESSO = "acesso_sem_internet_cifrado"

/**
 * Decide, a partir do acesso guardado no [cofre], se uma conta pode entrar
 * neste celular sem internet: confere o PIN offline ([PinOffline]) e exige
 * que haja um aparelho guardado.
 */
class AcessoSemInternet(
    private val cofre: CofreDoAcesso,
    private val agora: () -> Instant,
    private val calculo: CoroutineContext,
    private val sortearSal: () -> ByteArray = { Cripto.bytesAleatorios(16) },
) {
    /**
     * Atualiza o guardado a partir de uma sessão autenticada pela rede.
     * Sem guardado nenhum, ou sendo ele de outro usuário, nada é gravado.
     */
    fun renovar(sessao: SessaoAutenticada): Boolean {
        val que = cofre.ler() ?: return false
        // Só renova se o PIN guardado for deste mesmo usuário.
        if (que.pin.usuarioId != sessao.eu.usuarioId) return false
        // The copy keeps the stored aparelho; only rede, eu and pin are replaced.
        cofre.gravar(
            que.copy(
                rede = sessao.rede,
                eu = sessao.eu,
                pin = PinOffline.renovar(que.pin, agora()),
            ),
        )
        return true
    }

    /** Cadastra o PIN que a tela pediu. A derivação do PIN roda em [calculo]. */
    suspend fun cadastrar(
        sessao: SessaoAutenticada,
        pin: String,
    ) {
        // The derivation runs in calculo so it stays off the caller's context.
        val guardado = withContext(calculo) { PinOffline.cadastrar(pin, sessao.eu.usuarioId, agora(), sortearSal) }
        // This replaces whatever was stored, so a previously saved aparelho becomes null and must
        // be guardado again.
        cofre.gravar(AcessoGuardado(sessao.rede, sessao.eu, guardado))
    }

    /** Grava o aparelho no acesso guardado. Sem guardado nenhum, é jogado fora. */
    fun guardarAparelho(aparelho: AparelhoPronto) {
        val que = cofre.ler() ?: return
        cofre.gravar(que.copy(aparelho = aparelho))
    }

    /** Diz, sem gastar tentativa de PIN nem escrever no cofre, se o acesso da rede [slug] está liberado. */
    fun situacao(slug: String): SituacaoSemInternet {
        val (que, aparelho) = liberavel(slug) ?: return SituacaoSemInternet.Recusa.SEM_PIN
        // Only reads the PIN state; no attempt is spent and nothing is written.
        val pin = PinOffline.situacao(que.pin, agora())
        return when (pin) {
            SituacaoDoPin.DISPONIVEL -> SituacaoSemInternet.Liberado(SessaoAutenticada(que.rede, que.eu), aparelho)
            SituacaoDoPin.BLOQUEADO -> SituacaoSemInternet.Recusa.BLOQUEADO
            SituacaoDoPin.VENCIDO -> SituacaoSemInternet.Recusa.VENCIDO
        }
    }

    /**
     * Confere o PIN digitado. O estado novo do PIN volta para o cofre na hora,
     * exceto quando ele está vencido.
     */
    suspend fun verificar(
        slug: String,
        pin: String,
    ): ResultadoDoPinSemInternet {
        // No stored access, another network's access, or no aparelho yet all end as SEM_PIN.
        val (que, aparelho) = liberavel(slug) ?: return SituacaoSemInternet.Recusa.SEM_PIN
        val resultado = withContext(calculo) { PinOffline.verificar(que.pin, pin, agora()) }
        return when (resultado) {
            is ResultadoDoPin.Aceito -> {
                // Every PIN result except Vencido writes its new state back at once, so a wrong
                // attempt still counts if the app closes right after.
                cofre.gravar(que.copy(pin = resultado.pin))
                SituacaoSemInternet.Liberado(SessaoAutenticada(que.rede, que.eu), aparelho)
            }
            is ResultadoDoPin.Errado -> {
                cofre.gravar(que.copy(pin = resultado.pin))
                ResultadoDoPinSemInternet.PinErrado(resultado.tentativasRestantes)
            }
            is ResultadoDoPin.Bloqueado -> {
                cofre.gravar(que.copy(pin = resultado.pin))
                SituacaoSemInternet.Recusa.BLOQUEADO
            }

            // A vencido PIN leaves the cofre untouched; nothing new is saved.
            ResultadoDoPin.Vencido -> {
                SituacaoSemInternet.Recusa.VENCIDO
            }
        }
    }

    /** Apaga o acesso guardado. */
    fun apagar() {
        cofre.apagar()
    }

    /** O acesso guardado da rede [slug] e o aparelho dele, quando os dois existem. */
    private fun liberavel(slug: String): Pair<AcessoGuardado, AparelhoPronto>? {
        // Only one access is stored; one saved for another rede counts as none.
        val que = cofre.ler()?.takeIf { it.rede.slug == slug } ?: return null
        val aparelho = que.aparelho ?: return null
        return que to aparelho
    }
}
