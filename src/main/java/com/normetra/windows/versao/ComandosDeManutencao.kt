package com.normetra.windows.versao

import java.nio.file.Files

/**
 * Roda, uma vez por máquina, os comandos de manutenção publicados com a versão.
 *
 * Cada comando ainda não executado é baixado da [fonte] para a pasta dos comandos, conferido com
 * o tamanho e o SHA-256 publicados e entregue ao [executor]; o código e a saída vão para o
 * registro dos comandos, e o comando fica marcado como executado.
 */
class ComandosDeManutencao(
    private val fonte: FonteDasVersoes,
    private val pasta: PastaDasVersoes,
    private val executor: ExecutorDeComando,
) : ManutencaoDoCanal {

    override suspend fun rodar(comandos: List<ComandoPublicado>) {
        val executados = pasta.comandosExecutados()
        for (comando in comandos) {
            if (comando.id in executados) continue
            Files.createDirectories(pasta.pastaDosComandos)
            // O arquivo publicado é "comandos/<id>.ps1", o mesmo caminho dentro da pasta.
            val script = pasta.pastaDosComandos.resolve("${comando.id}.ps1")
            if (!pasta.confere(script, comando)) {
                fonte.baixar(comando.arquivo, script) {}
                if (!pasta.confere(script, comando)) {
                    Files.deleteIfExists(script)
                    throw ManifestoRecusado("O comando ${comando.id} baixado não confere com o publicado.")
                }
            }
            val saida = executor.executar(script)
            pasta.registrarComando("${comando.id}: código ${saida.codigo}")
            if (saida.saida.isNotBlank()) pasta.registrarComando(saida.saida.trimEnd())
            if (saida.erro.isNotBlank()) pasta.registrarComando(saida.erro.trimEnd())
            pasta.marcarExecutado(comando)
        }
    }
}
