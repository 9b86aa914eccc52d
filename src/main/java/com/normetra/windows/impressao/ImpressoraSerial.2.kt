package com.normetra.windows.impressao

// Dar tempo ao driver da porta para colocar na impressora os últimos bytes
// antes de a porta ser fechada, ou o fim da mensagem se perde.
private const val ESPERA_ANTES_DE_FECHAR_MS = 500L

// Os dispositivos da porta Bluetooth têm nome parecido com este.
private const val DISPOSITIVO_DO_BLUETOOTH = "BthModem"
