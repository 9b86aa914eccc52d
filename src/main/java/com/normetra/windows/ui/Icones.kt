package com.normetra.windows.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Os ícones das telas, desenhados em código numa grade de 24 × 24: formas simples, em traço, que o
 * [androidx.compose.material3.Icon] pinta com a cor do conteúdo.
 */
object Icones {
    /** Casa: o início. */
    val Inicio: ImageVector by lazy {
        icone("Inicio") {
            moveTo(3f, 11f); lineTo(12f, 3f); lineTo(21f, 11f)
            moveTo(5f, 10f); lineTo(5f, 21f); lineTo(19f, 21f); lineTo(19f, 10f)
        }
    }

    /** Seta entrando na porta: a entrada. */
    val Entrar: ImageVector by lazy {
        icone("Entrar") {
            moveTo(14f, 4f); lineTo(20f, 4f); lineTo(20f, 20f); lineTo(14f, 20f)
            moveTo(3f, 12f); lineTo(14f, 12f)
            moveTo(10f, 8f); lineTo(14f, 12f); lineTo(10f, 16f)
        }
    }

    /** Seta saindo da porta: a saída. */
    val LiberarSaida: ImageVector by lazy {
        icone("LiberarSaida") {
            moveTo(10f, 4f); lineTo(4f, 4f); lineTo(4f, 20f); lineTo(10f, 20f)
            moveTo(9f, 12f); lineTo(21f, 12f)
            moveTo(17f, 8f); lineTo(21f, 12f); lineTo(17f, 16f)
        }
    }

    /** Carro de lado: o pátio. */
    val Veiculo: ImageVector by lazy {
        icone("Veiculo") {
            moveTo(3f, 16f); lineTo(3f, 12f); lineTo(6f, 7f); lineTo(18f, 7f); lineTo(21f, 12f)
            lineTo(21f, 16f); close()
            moveTo(9f, 18f); arcTo(2f, 2f, 0f, true, true, 5f, 18f); arcTo(2f, 2f, 0f, true, true, 9f, 18f)
            moveTo(19f, 18f); arcTo(2f, 2f, 0f, true, true, 15f, 18f); arcTo(2f, 2f, 0f, true, true, 19f, 18f)
        }
    }

    /** Três linhas: a fila. */
    val Fila: ImageVector by lazy {
        icone("Fila") {
            moveTo(4f, 6f); lineTo(20f, 6f)
            moveTo(4f, 12f); lineTo(20f, 12f)
            moveTo(4f, 18f); lineTo(20f, 18f)
        }
    }

    /** Lupa: a consulta. */
    val Buscar: ImageVector by lazy {
        icone("Buscar") {
            moveTo(17f, 10f); arcTo(7f, 7f, 0f, true, true, 3f, 10f); arcTo(7f, 7f, 0f, true, true, 17f, 10f)
            moveTo(15f, 15f); lineTo(21f, 21f)
        }
    }

    /** Quatro vagas: o mapa. */
    val Mapa: ImageVector by lazy {
        icone("Mapa") {
            quadrado(3f, 3f, 8f); quadrado(13f, 3f, 8f)
            quadrado(3f, 13f, 8f); quadrado(13f, 13f, 8f)
        }
    }

    /** Gaveta com a fenda: o caixa. */
    val Caixa: ImageVector by lazy {
        icone("Caixa") {
            moveTo(3f, 9f); lineTo(21f, 9f); lineTo(21f, 20f); lineTo(3f, 20f); close()
            moveTo(6f, 9f); lineTo(6f, 4f); lineTo(18f, 4f); lineTo(18f, 9f)
            moveTo(10f, 14f); lineTo(14f, 14f)
        }
    }

    /** Impressora: o corpo, o papel entrando e o papel saindo. */
    val Impressora: ImageVector by lazy {
        icone("Impressora") {
            moveTo(7f, 8f); lineTo(7f, 3f); lineTo(17f, 3f); lineTo(17f, 8f)
            moveTo(7f, 17f); lineTo(3f, 17f); lineTo(3f, 8f); lineTo(21f, 8f); lineTo(21f, 17f); lineTo(17f, 17f)
            moveTo(7f, 13f); lineTo(17f, 13f); lineTo(17f, 21f); lineTo(7f, 21f); close()
        }
    }

    /** Relógio: o histórico. */
    val Historico: ImageVector by lazy {
        icone("Historico") {
            moveTo(21f, 12f); arcTo(9f, 9f, 0f, true, true, 3f, 12f); arcTo(9f, 9f, 0f, true, true, 21f, 12f)
            moveTo(12f, 7f); lineTo(12f, 12f); lineTo(16f, 14f)
        }
    }

    /** Marca de confirmação. */
    val Confirmado: ImageVector by lazy {
        icone("Confirmado") {
            moveTo(4f, 12f); lineTo(10f, 18f); lineTo(20f, 6f)
        }
    }

    /** Seta para baixo: abre a lista. */
    val abrirLista: ImageVector by lazy {
        icone("abrirLista") {
            moveTo(6f, 9f); lineTo(12f, 15f); lineTo(18f, 9f)
        }
    }

    /** Tecla de apagar: a ponta à esquerda e o xis. */
    val apagar: ImageVector by lazy {
        icone("apagar") {
            moveTo(8f, 5f); lineTo(21f, 5f); lineTo(21f, 19f); lineTo(8f, 19f); lineTo(2f, 12f); close()
            moveTo(11f, 9f); lineTo(17f, 15f)
            moveTo(17f, 9f); lineTo(11f, 15f)
        }
    }

    /** Código QR: os três quadros de posição e um miolo. */
    val qr: ImageVector by lazy {
        icone("qr") {
            quadrado(3f, 3f, 7f); quadrado(14f, 3f, 7f); quadrado(3f, 14f, 7f)
            quadrado(14f, 14f, 3f); quadrado(18f, 18f, 3f)
        }
    }

    /** Teclado: a moldura, duas fileiras de teclas e a barra de espaço. */
    val teclado: ImageVector by lazy {
        icone("teclado") {
            moveTo(2f, 6f); lineTo(22f, 6f); lineTo(22f, 18f); lineTo(2f, 18f); close()
            moveTo(6f, 10f); lineTo(7f, 10f); moveTo(10f, 10f); lineTo(11f, 10f)
            moveTo(14f, 10f); lineTo(15f, 10f); moveTo(18f, 10f); lineTo(19f, 10f)
            moveTo(8f, 14f); lineTo(16f, 14f)
        }
    }
}

/** Um ícone de traço de 2 na grade de 24 × 24. */
private fun icone(nome: String, desenho: PathBuilder.() -> Unit): ImageVector =
    ImageVector.Builder(
        name = nome,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 2f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
        pathBuilder = desenho,
    ).build()

/** Quadrado de lado [lado] com o canto superior esquerdo em ([x], [y]). */
private fun PathBuilder.quadrado(x: Float, y: Float, lado: Float) {
    moveTo(x, y); lineTo(x + lado, y); lineTo(x + lado, y + lado); lineTo(x, y + lado); close()
}
