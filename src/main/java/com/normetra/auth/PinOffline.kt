package com.normetra.auth

import com.normetra.cripto.Cripto
import com.normetra.cripto.ParametrosDoArgon2
import kotlin.comparisons.maxOf
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * O PIN para o app abrir sem internet.
 *
 * Como aparece para quem usa: seis dígitos, sem letras. Erre cinco vezes e o PIN fica bloqueado.
 * Fique além do prazo sem entrar online e o PIN vence sozinho. Quando entra, a validade recomeça.
 *
 * Regras:
 * - O que fica guardado (sal e hash Argon2id) é o bastante para conferir, não para reverter.
 * - O relógio (e o sorteio do sal) chegam como argumento.
 */
object PinOffline {

    /** Quantos dígitos o PIN tem. */
    const val DIGITOS = 6

    /** Quantas tentativas erradas viram o bloqueio. */
    const val TENTATIVAS = 5

    /** Prazo padrão sem login online até o PIN vencer. */
    val PRAZO_PADRAO: Duration = 120.toDuration(DurationUnit.HOURS)

    /** Tamanho do sal, em bytes. Garante hashes diferentes para o mesmo PIN. */
    const val BYTES_DO_SAL = 16

    /** Custo do Argon2id usado para derivar o hash do PIN. */
    val PARAMETROS = ParametrosDoArgon2(2, 19456, 1, 32)

    /** Diz o motivo de recusar o cadastro, ou null se o PIN e a confirmação servem. */
    fun problemaDoCadastro(pin: String, confirmacao: String): ProblemaDoPin? = when {
        // Format is checked before confirmation, so a malformed PIN reports FORMATO even when the
        // two differ.
        !formatoValido(pin) -> ProblemaDoPin.FORMATO
        pin != confirmacao -> ProblemaDoPin.CONFIRMACAO_DIFERENTE
        else -> null
    }

    /**
     * Grava um PIN novo para o usuário que acabou de entrar online agora.
     * Sai com zero erro e a contagem de validade recomeçando.
     */
    fun cadastrar(
        pin: String,
        usuarioId: String,
        agora: Instant,
        sortearSal: () -> ByteArray = { Cripto.bytesAleatorios(BYTES_DO_SAL) },
    ): PinGuardado {
        // Throws IllegalArgumentException on a bad format; problemaDoCadastro lets callers check
        // first.
        require(formatoValido(pin)) { "o PIN tem $DIGITOS dígitos" }
        // The salt source is a parameter, so a fixed salt can be supplied; by default it draws
        // BYTES_DO_SAL random bytes.
        val sal = sortearSal()
        return PinGuardado(
            usuarioId = usuarioId,
            sal = sal,
            hash = derivar(pin, sal),
            tentativasErradas = 0,
            ultimoLoginOnlineEm = agora,
            ultimoUsoEm = agora,
        )
    }

    /** O que está acontecendo com esse PIN agora. */
    fun situacao(pin: PinGuardado, agora: Instant, prazo: Duration = PRAZO_PADRAO): SituacaoDoPin = when {
        // Lockout is checked first, so a blocked PIN stays BLOQUEADO even if the clock moved back
        // or the deadline passed; only renovar clears it.
        pin.tentativasErradas >= TENTATIVAS -> SituacaoDoPin.BLOQUEADO
        // Relógio andou para trás em relação ao último login ou uso.
        agora < maxOf(pin.ultimoLoginOnlineEm, pin.ultimoUsoEm) -> SituacaoDoPin.VENCIDO
        // Passou do prazo sem login online.
        agora - pin.ultimoLoginOnlineEm >= prazo -> SituacaoDoPin.VENCIDO
        else -> SituacaoDoPin.DISPONIVEL
    }

    /**
     * Confere um PIN digitado. Libera, erra ou conta erro para bloquear. Quando o PIN já está
     * bloqueado ou não tem mais validade, nem chega a conferir.
     */
    fun verificar(
        pin: PinGuardado,
        digitado: String,
        agora: Instant,
        prazo: Duration = PRAZO_PADRAO,
    ): ResultadoDoPin = when (situacao(pin, agora, prazo)) {
        // No hash is derived and no error is counted; the stored PIN comes back unchanged.
        SituacaoDoPin.BLOQUEADO -> ResultadoDoPin.Bloqueado(pin)
        SituacaoDoPin.VENCIDO -> ResultadoDoPin.Vencido
        SituacaoDoPin.DISPONIVEL -> conferir(pin, digitado, agora)
    }

    /**
     * Marca que este aparelho entrou online agora, limpando a contagem de erros e recomeçando o
     * prazo.
     */
    fun renovar(pin: PinGuardado, agora: Instant): PinGuardado =
        pin.copy(tentativasErradas = 0, ultimoLoginOnlineEm = agora, ultimoUsoEm = agora)

    private fun conferir(pin: PinGuardado, digitado: String, agora: Instant): ResultadoDoPin {
        val confirmou = Cripto.iguaisEmTempoConstante(derivar(digitado, pin.sal), pin.hash)
        return if (confirmou) {
            // Acertou: zera a contagem e registra este uso.
            ResultadoDoPin.Aceito(pin.copy(tentativasErradas = 0, ultimoUsoEm = agora))
        } else {
            // A wrong attempt also records ultimoUsoEm, so setting the clock back after a failure
            // makes situacao report VENCIDO.
            val com = pin.copy(tentativasErradas = pin.tentativasErradas + 1, ultimoUsoEm = agora)
            // With 4 earlier errors, com has 5 and restantes is 0, so it blocks; with none, Errado
            // reports 4 left.
            val restantes = TENTATIVAS - com.tentativasErradas
            if (restantes > 0) {
                ResultadoDoPin.Errado(com, restantes)
            } else {
                ResultadoDoPin.Bloqueado(com)
            }
        }
    }

    /** O PIN entra como texto. Vira bytes UTF-8 para derivar o hash com o sal. */
    private fun derivar(pin: String, sal: ByteArray): ByteArray =
        Cripto.argon2id(pin.encodeToByteArray(), sal, PARAMETROS)

    /**
     * Only ASCII '0'..'9' pass; other Unicode digits are rejected.
     */
    private fun formatoValido(pin: String): Boolean =
        pin.length == DIGITOS && pin.all { it in '0'..'9' }
}
