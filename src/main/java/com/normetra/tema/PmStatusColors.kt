package com.normetra.tema

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Paleta de cores de estado.
 *
 * Categorias de estado:
 *  ✅ Sucesso               → statusSucesso*
 *  ⚠️ Alerta                → statusAlerta*
 *  ❌ Erro                  → statusErro*
 *  Info                     → statusInfo*
 *  📴 Offline               → statusOffline*
 *  📡 Rede Local            → statusRedeLocal*
 *  🎓 Modo Treinamento      → statusTreinamento*
 *  ⟳ Sincronizando          → statusSincronizando*
 */

@Immutable
data class PmStatusColors(
    // Sucesso
    val statusSucesso: Color,
    val statusSucessoText: Color,
    val statusSucessoContainer: Color,
    val statusSucessoOnContainer: Color,
    // Alerta
    val statusAlerta: Color,
    val statusAlertaText: Color,
    val statusAlertaContainer: Color,
    val statusAlertaOnContainer: Color,
    // Erro
    val statusErro: Color,
    val statusErroText: Color,
    val statusErroContainer: Color,
    val statusErroOnContainer: Color,
    // Informação
    val statusInfo: Color,
    val statusInfoText: Color,
    val statusInfoContainer: Color,
    val statusInfoOnContainer: Color,
    // Offline
    val statusOffline: Color,
    val statusOfflineOn: Color,
    val statusOfflineText: Color,
    val statusOfflineContainer: Color,
    val statusOfflineOnContainer: Color,
    // Rede Local
    val statusRedeLocal: Color,
    val statusRedeLocalText: Color,
    val statusRedeLocalContainer: Color,
    val statusRedeLocalOnContainer: Color,
    // Treinamento
    val statusTreinamento: Color,
    val statusTreinamentoText: Color,
    val statusTreinamentoContainer: Color,
    val statusTreinamentoOnContainer: Color,
    // Sincronizando
    val statusSincronizando: Color,
    val statusSincronizandoText: Color,
    val statusSincronizandoContainer: Color,
    val statusSincronizandoOnContainer: Color,
    val statusAlertaOn: Color
)
