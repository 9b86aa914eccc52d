package com.normetra.windows.cifra

import com.normetra.windows.sistema.ComandoDoSistema
import com.normetra.windows.sistema.rodar
import java.io.IOException

// Macos
private const val SERVICO = "com.normetra.operador"
private const val CONTA = "chave-dos-dados"
private const val ROTULO = "Normetra"
/**
 * The `security` tool exits with this code when no item matches the account and service, and ler
 * reads that as "no key yet".
 */
private const val SECURITY_ITEM_NAO_ENCONTRADO = 44

// Linux (Secret Service via libsecret)
private const val SECRET_TOOL_SEM_RESULTADO = 1

/**
 * Guarda a chave dos dados no Chaves do macOS, o keychain já desbloqueado do usuário.
 *
 * O segredo vai na entrada padrão do `security -i`, e não como argumento, que ficaria
 * visível em `ps` enquanto a ferramenta roda.
 *
 * @property comando O roteador dos comandos do sistema deste computador.
 */
class ChaveNoKeychain(
    private val comando: ComandoDoSistema,
) : CofreDaChave {
    override fun ler(): String? {
        val resposta =
            comando.rodar(
                listOf("security", "find-generic-password", "-a", CONTA, "-s", SERVICO, "-w"),
            )

        // Only exit 0 and item-not-found are expected. Any other code throws, so a locked keychain
        // is never mistaken for a missing key.
        return when (resposta.codigo) {
            // trim drops the newline the tool prints after the password.
            0 -> resposta.saida.trim()
            SECURITY_ITEM_NAO_ENCONTRADO -> null
            else -> throw IOException("Chaves do macOS: erro ${resposta.codigo}")
        }
    }

    override fun gravar(chave: String) {
        // `security -i` reads one command per line, and the trailing newline ends this one.
        val linha = "add-generic-password -a $CONTA -s $SERVICO -l $ROTULO -w $chave\n"

        val resposta = comando.rodar(listOf("security", "-i"), linha.encodeToByteArray())

        if (resposta.codigo != 0) throw IOException("Chaves do macOS: erro ${resposta.codigo}")
    }
}

/**
 * Guarda a chave dos dados no chaveiro do Linux (Secret Service), já desbloqueado na sessão.
 *
 * O segredo vai na entrada padrão do `secret-tool`, nunca como argumento, que ficaria visível em
 * `ps` enquanto a ferramenta roda.
 *
 * @property comando O roteador dos comandos do sistema deste computador.
 */
class ChaveNoSecretService(
    private val comando: ComandoDoSistema,
) : CofreDaChave {
    /**
     * Looks up the same service and account attributes that gravar stores, so the two must stay in
     * step.
     */
    override fun ler(): String? {
        val resposta =
            comando.rodar(
                listOf("secret-tool", "lookup", "service", SERVICO, "account", CONTA),
            )

        return when {
            resposta.codigo == 0 -> resposta.saida.trim()
            // secret-tool exits 1 with empty stderr when nothing matches. Exit 1 with a message is
            // a real failure and throws.
            resposta.codigo == SECRET_TOOL_SEM_RESULTADO && resposta.erro.isBlank() -> null
            else -> throw IOException("Secret Service: ${resposta.erro.trim()}")
        }
    }

    override fun gravar(chave: String) {
        val resposta =
            comando.rodar(
                listOf(
                    "secret-tool",
                    "store",
                    "--label=$ROTULO",
                    "service",
                    SERVICO,
                    "account",
                    CONTA,
                ),
                chave.encodeToByteArray(),
            )

        if (resposta.codigo != 0) throw IOException("Secret Service: ${resposta.erro.trim()}")
    }
}
