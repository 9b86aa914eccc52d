/*
 * Checks how ReservasLocais matches a vehicle arriving at a unit against an open reservation for
 * its plate. A single confirmed reservation for ABC1D23 runs from 14:00Z to 18:00Z with a
 * 15-minute late tolerance. The clock and the training flag are lambdas over local variables, so
 * one ReservasLocais instance is checked at several moments and modes: inside the window, too
 * early, too late, and in training.
 */
package com.normetra.operador.reserva

import com.normetra.operador.mapa.comBanco
import com.normetra.operador.mapa.inserir
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Instant
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

class ReservasLocaisTest {
    @Test
    fun `reconhece a reserva aberta da placa na janela de chegada`() = runTest {
        comBanco { banco, escopo ->
            banco.inserir("vagas", "id" to "V7", "unidade_id" to "U1", "codigo" to "B-07", "ativa" to 1)
            banco.inserir(
                "reservas", "id" to "R1", "unidade_id" to "U1", "placa_normalizada" to "ABC1D23", "vaga_id" to "V7",
                "inicio_em" to "2025-03-01T14:00:00Z", "fim_em" to "2025-03-01T18:00:00Z", "status" to "confirmada",
                "treinamento" to 0, "tolerancia_atraso_min" to 15,
            )
            // Both variables are captured by the lambdas given to ReservasLocais, so reassigning
            // them further down changes what reconhecer sees without rebuilding it.
            var agora = Instant.parse("2025-03-01T13:40:00Z")
            var treinamento = false
            val reservas = ReservasLocais(banco, "America/Sao_Paulo", { agora }, { treinamento })

            // 13:40Z is 20 minutes before the start. The lowercase, hyphenated plate still matches
            // ABC1D23. 11:00 and 15:00 are 14:00Z and 18:00Z shown in America/Sao_Paulo (UTC−3).
            assertEquals(
                ReservaNaEntrada("R1", "11:00", "15:00", "V7", "B-07"),
                reservas.reconhecer("abc-1d23", "U1"),
            )
            assertNull(reservas.reconhecer("XYZ9K87", "U1"))
            // Cedo demais (mais de 30 min antes) ou depois da tolerância de atraso: não vale.
            agora = Instant.parse("2025-03-01T13:20:00Z")
            // 40 minutes before 14:00Z.
            assertNull(reservas.reconhecer("ABC1D23", "U1"))
            agora = Instant.parse("2025-03-01T14:20:00Z")
            // 20 minutes after the start, beyond the 15-minute tolerance stored on the
            // reservation.
            assertNull(reservas.reconhecer("ABC1D23", "U1"))
            // Em treinamento nenhuma reserva é usada.
            agora = Instant.parse("2025-03-01T14:05:00Z")
            // 14:05Z is inside the tolerance, so only the training flag makes this return null.
            treinamento = true
            assertNull(reservas.reconhecer("ABC1D23", "U1"))
        }
    }
}
