/*
 * Tests the text formats of the contract: money is read as exactly two decimals into an integer of
 * hundredths and formatted back, factors are read as up to four decimals into fixed point × 10000,
 * and arredondar rounds a quotient half up.
 */
package com.normetra.calculo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ValoresTest {

    @Test
    fun `dinheiro vai e volta no formato do contrato`() {
        assertEquals(1234, lerDinheiro("12.34"))
        assertEquals(-5, lerDinheiro("-0.05"))
        // Money is rejected with one or no decimals, with three decimals, with a comma, a plus
        // sign or a leading space, and when empty.
        for (texto in listOf("12.3", "12", "1,50", "12.345", "+1.00", " 1.00", "")) {
            assertFailsWith<ValorInvalido>(texto) { lerDinheiro(texto) }
        }
        assertEquals("12.05", formatarDinheiro(1205))
        assertEquals("0.00", formatarDinheiro(0))
        assertEquals("-0.05", formatarDinheiro(-5))
        assertEquals(-123456789L, lerDinheiro(formatarDinheiro(-123456789L)))
    }

    @Test
    fun `fatores em ponto fixo de quatro casas e arredondamento meio para cima`() {
        assertEquals(15000, lerFator("1.5"))
        assertEquals(12345, lerFator("1.2345"))
        assertFailsWith<ValorInvalido> { lerFator("1.23456") }
        assertFailsWith<ValorInvalido> { lerFator("-1.0") }
        // 5/2 = 2.5 rounds up to 3, and 7/4 = 1.75 rounds to 2.
        assertEquals(3, arredondar(5, 2))
        assertEquals(2, arredondar(7, 4))
    }
}
