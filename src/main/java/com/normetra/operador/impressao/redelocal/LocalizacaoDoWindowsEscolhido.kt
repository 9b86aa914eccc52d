/*
 * Finds a Windows picked during pairing that has no saved address, searching with no known address
 * and port 47680 and accepting a candidate only when conferir approves it.
 */
package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration

/**
 * Procura o Windows escolhido no pareamento, que ainda não tem endereço guardado.
 */
class LocalizacaoDoWindowsEscolhido(
  private val conferir: suspend (DestinoDaRedeLocal, EnderecoNaRede) -> Boolean,
  procurar: ProcuraDoWindows,
  doBanco: suspend (String) -> String,
  prazoTotal: Duration = PRAZO_TOTAL_DA_LOCALIZACAO,
  prazoDaProcura: Duration = PRAZO_DA_PROCURA,
) {
  private val procura = ProcuraEmOrdem(procurar, doBanco, prazoTotal, prazoDaProcura)

  /**
   * Returns the confirmed address, or null if none is found, and stores nothing.
   */
  suspend fun localizar(destino: DestinoDaRedeLocal): EnderecoNaRede? =
    procura.achar(
      windowsId = destino.windowsId,
      conhecido = null,
      portaDoBanco = 47680,
    ) { conferir(destino, it) }
}
