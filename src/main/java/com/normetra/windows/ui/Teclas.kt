package com.normetra.windows.ui

import androidx.compose.ui.input.key.Key
import com.normetra.dominio.Veiculo
import com.normetra.operador.desconto.FormularioDoDesconto
import com.normetra.operador.desconto.TipoDoManual
import com.normetra.operador.fila.AcaoDaVez
import com.normetra.operador.saida.EtapaDaSaida
import com.normetra.operador.patio.ComplementoDaEntrada
import com.normetra.operador.patio.NovaEntradaViewModel

/**
 * As teclas que o operador usa, e o que cada uma faz.
 */
object Teclas {

    /**
     * Se a tecla é o Enter, do teclado principal ou do numérico.
     */
    fun confirma(tecla: Key): Boolean = tecla in confirmar

    /** Se a tecla é o F5, que atualiza. */
    fun atualiza(tecla: Key): Boolean = tecla == Key.F5

    /** A tecla de atalho da [acao] da vez. */
    fun atalhoDaVez(acao: AcaoDaVez): Key = atalhosDaVez.getValue(acao).first

    /** A legenda da tecla de atalho da [acao]. */
    fun nomeDoAtalhoDaVez(acao: AcaoDaVez): String =
        atalhosDaVez.getValue(acao).second

    /** A primeira das [acoes] cujo atalho é a tecla, ou `null`. */
    fun daVez(tecla: Key, acoes: List<AcaoDaVez>): AcaoDaVez? =
        acoes.firstOrNull { atalhoDaVez(it) == tecla }

    /**
     * Both Enter keys confirm, so an operator on the numeric keypad never has to reach the main
     * keyboard.
     */
    private val confirmar = setOf(Key.Enter, Key.NumPadEnter)

    /** Cada ação da vez com a sua tecla e a legenda dela. */
    private val atalhosDaVez: Map<AcaoDaVez, Pair<Key, String>> = mapOf(
        AcaoDaVez.FICAR_DISPONIVEL to (Key.F10 to "F10"),
        AcaoDaVez.PAUSAR to (Key.F11 to "F11"),
        AcaoDaVez.SAIR_DA_VEZ to (Key.F12 to "F12"),
    )

    /** As teclas que editam a placa sem digitar um caractere. */
    private val acoesDaPlaca = mapOf(
        Key.Backspace to ComandoDaPlaca.Apagar,
        Key.Delete to ComandoDaPlaca.Limpar,
        Key.Escape to ComandoDaPlaca.Voltar,
    )

    /**
     * O que a tecla faz na busca da placa, ou `null` quando ela não
     * vale nada na placa.
     */
    internal fun daPlaca(tecla: Key, caractere: Char?): ComandoDaPlaca? = when {
        confirma(tecla) -> ComandoDaPlaca.Registrar

        // Backspace, Delete and Escape are matched before the typed character. Any other key
        // becomes Teclar only when normalizarPlaca leaves exactly one character, so a null or
        // filtered-out character gives null.
        tecla in acoesDaPlaca -> acoesDaPlaca[tecla]

        else -> Veiculo.normalizarPlaca(caractere?.toString().orEmpty())
            .singleOrNull()
            ?.let(ComandoDaPlaca::Teclar)
    }

    /**
     * O que a tecla faz na etapa da saída, ou `null` quando ela não faz
     * nada ali.
     */
    internal fun daSaida(
        etapa: EtapaDaSaida,
        tecla: Key,
        caractere: Char?,
        desconto: FormularioDoDesconto? = null,
    ): ComandoDaSaida? = when (etapa) {
        is EtapaDaSaida.Busca ->
            daPlaca(tecla, caractere)?.let(ComandoDaSaida::Placa)

        is EtapaDaSaida.Cobranca -> when {
            // Escape is checked before the discount form, so it leaves the charge even while a
            // discount is open or authorization is pending.
            tecla == Key.Escape -> ComandoDaSaida.VoltarABusca

            // While a discount form is open, keys edit the discount and never the charged value.
            desconto != null -> doDesconto(desconto, tecla, caractere)

            else -> doValor(tecla, caractere)?.let(ComandoDaSaida::Valor)
        }

        is EtapaDaSaida.JaPaga ->
            if (confirma(tecla)) ComandoDaSaida.LiberarPaga else null

        is EtapaDaSaida.Concluida ->
            if (confirma(tecla)) ComandoDaSaida.VoltarABusca else null

        // While calculating or blocked, Escape is the only key that does anything.
        EtapaDaSaida.Calculando,
        is EtapaDaSaida.Impedida ->
            if (tecla == Key.Escape) ComandoDaSaida.VoltarABusca else null
    }

    /** Enquanto a autorização é pedida, o formulário do desconto não recebe teclas. */
    private fun doDesconto(
        desconto: FormularioDoDesconto,
        tecla: Key,
        caractere: Char?,
    ): ComandoDaSaida? {
        if (desconto.pedindoAutorizacao) return null

        val comando = doValor(tecla, caractere) ?: return null

        /**
         * Na cortesia não há valor a digitar, então os dígitos são
         * ignorados.
         */
        if (
            desconto.tipoDoManual == TipoDoManual.CORTESIA &&
            comando is ComandoDoValor.Digito
        ) {
            return null
        }

        // In cortesia, Confirmar and Apagar still get here, so the operator can confirm or erase.
        return ComandoDaSaida.ValorDoDesconto(comando)
    }

    /**
     * Enter is checked before digits. Only ASCII '0'..'9' count, so '5' gives Digito('5'), while
     * ',' or any letter gives null.
     */
    fun doValor(tecla: Key, caractere: Char?): ComandoDoValor? = when {
        confirma(tecla) -> ComandoDoValor.Confirmar

        tecla == Key.Backspace -> ComandoDoValor.Apagar

        caractere != null && caractere in '0'..'9' -> ComandoDoValor.Digito(caractere)

        else -> null
    }
}

/**
 * Cada botão da placa falando diretamente com a tela.
 */
internal fun aplicar(comando: ComandoDaPlaca, alvo: AlvoDaPlaca) {
    when (val c = comando) {
        is ComandoDaPlaca.Teclar -> alvo.teclar(c.tecla)
        ComandoDaPlaca.Apagar -> alvo.apagar()
        ComandoDaPlaca.Limpar -> alvo.limpar()
        // Registrar goes to confirmar. With alvoDaNovaEntrada, the first press registers, and once
        // registrada is set it acts like Voltar.
        ComandoDaPlaca.Registrar -> alvo.confirmar()
        ComandoDaPlaca.Voltar -> alvo.voltar()
    }
}

/**
 * Cada tecla do valor aplicada ao alvo.
 */
internal fun aplicar(comando: ComandoDoValor, alvo: AlvoDoValor) {
    when (val c = comando) {
        is ComandoDoValor.Digito -> alvo.teclar(c.digito)
        ComandoDoValor.Apagar -> alvo.apagar()
        // Confirmar passes no value. The target works from what it has already gathered.
        ComandoDoValor.Confirmar -> alvo.confirmar()
    }
}

/**
 * A planilha da nova entrada levando a prancheta junto.
 *
 * @param complemento a prancheta pode ter trocado durante a digitação, e o
 * registro final usa a que estiver lá no momento.
 */
internal fun alvoDaNovaEntrada(
    entrada: NovaEntradaViewModel,
    complemento: () -> ComplementoDaEntrada,
    aoVoltar: () -> Unit,
): AlvoDaPlaca = AlvoDaPlaca(
    teclar = entrada::teclar,
    apagar = entrada::apagar,
    limpar = entrada::limpar,
    confirmar = {
        // Depois do registro o Enter passa a voltar.
        val estado = entrada.estado.value
        if (estado.registrada == null) entrada.registrar(complemento()) else aoVoltar()
    },
    voltar = aoVoltar,
)
