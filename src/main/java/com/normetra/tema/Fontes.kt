package com.normetra.tema

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.compose.resources.Font
import org.jetbrains.compose.resources.FontResource

/**
 * Carregamento das fontes variáveis via Compose Resources, expostas como
 * FontFamily — uma entrada por peso do design.
 */

private val pesosDoDesign =
    listOf(
        FontWeight.Light,
        FontWeight.Normal,
        FontWeight.Medium,
        FontWeight.SemiBold,
        FontWeight.Bold,
    )

// ===[Carregamento]=============================================================

@Composable
fun fonteVariavel(recurso: FontResource): FontFamily =
    FontFamily(pesosDoDesign.map { Font(recurso, it) })
