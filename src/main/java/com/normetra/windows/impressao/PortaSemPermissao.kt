package com.normetra.windows.impressao

import java.io.IOException

/**
 * A porta existe, mas o usuário não pode escrever nela; a [message] já traz a ajuda do sistema.
 */
class PortaSemPermissao(override val message: String) : IOException(message)
