package com.normetra.operador.impressao.redelocal

import kotlin.time.Duration

/**
 * Procura um Windows já pareado na rede e, se ele mudou de endereço, grava o novo.
 */
class LocalizacaoDoWindows(
  private val conferir: suspend (WindowsPareado, EnderecoNaRede) -> Boolean,
  procurar: ProcuraDoWindows,
  doBanco: suspend (String) -> String,
  private val pareamento: PareamentoGuardado,
  prazoTotal: Duration = PRAZO_TOTAL_DA_LOCALIZACAO,
  prazoDaProcura: Duration = PRAZO_DA_PROCURA,
) {
  private val procura = ProcuraEmOrdem(procurar, doBanco, prazoTotal, prazoDaProcura)

  suspend fun localizar(windows: WindowsPareado): WindowsPareado? {
    val achado = procura.achar(
      windowsId = windows.windowsId,
      conhecido = windows.naRede,
      portaDoBanco = windows.porta,
    ) { conferir(windows, it) }

    // An equal result returns the same object without writing. Any other result keeps id, name and
    // key, takes the new address and port, and is saved before being returned.
    return when {
      // Not found: the stored pairing is left as it was.
      achado == null -> null
      // Achou onde já estava: nada a gravar.
      achado == windows.naRede -> windows
      else -> WindowsPareado(
        windows.windowsId,
        windows.nome,
        achado.endereco,
        achado.porta,
        windows.chave,
      )
        .also {
          // Guarda o endereço novo.
          pareamento.gravar(it)
        }
    }
  }
}
