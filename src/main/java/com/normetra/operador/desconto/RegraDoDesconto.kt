package com.normetra.operador.desconto

import com.normetra.calculo.Desconto
import com.normetra.calculo.lerDinheiro
import com.normetra.operador.dinheiro.Reais

private const val MINUTOS_DO_VOUCHER = "minutos"

/** Centésimos por unidade (reais, percentual). */
private const val CENTESIMOS = 100L

/** Casas decimais dos centésimos. */
private const val CASAS = 2

/**
 * Valores dos descontos chegam como texto ("30.00", "10") e são
 * lidos pela `lerDinheiro` do motor de cálculo.
 */
object RegraDoDesconto {

    /** `null` para tipos desconhecidos. */
    fun paraMotor(tipo: String, valor: String): Desconto? {
        // Parsed before the type check, so unknown types are also read by lerDinheiro.
        val centavos = lerDinheiro(valor)
        // "minutos" and "minutos_gratis" both become minutos_gratis. A reading of 3000 centésimos
        // gives 30 minutes.
        return when (tipo) {
            "percentual", "valor", "preco_fixo" -> Desconto(tipo, centavos)
            // o valor lido em centésimos vira minutos grátis
            MINUTOS_DO_VOUCHER, "minutos_gratis" ->
                Desconto("minutos_gratis", centavos, (centavos / CENTESIMOS).toInt())
            else -> null
        }
    }

    /** Texto do desconto: "10% de desconto", "30 min grátis". */
    fun descricao(regra: Desconto): String = when (regra.tipo) {
        "percentual" -> "${percentual(regra.valor)} de desconto"
        "valor" -> "${Reais.formatar(regra.valor)} de desconto"
        "minutos_gratis" -> "${regra.minutos} min grátis"
        else -> "Preço fixo de ${Reais.formatar(regra.valor)}"
    }

    /** 1000 centésimos → "10%" ; 1050 → "10,5%". */
    private fun percentual(centesimos: Long): String {
        val inteiro = centesimos / CENTESIMOS
        // The remainder is padded to two digits, then trailing zeros are cut: 1005 gives "05"
        // (10,05%), 1050 gives "5" (10,5%).
        val frac = (centesimos % CENTESIMOS)
            .toString().padStart(CASAS, '0').trimEnd('0')
        // Whole percentages show no comma.
        return if (frac.isEmpty()) "$inteiro%" else "$inteiro,$frac%"
    }
}
