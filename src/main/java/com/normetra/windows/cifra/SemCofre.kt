package com.normetra.windows.cifra

import java.io.IOException

/**
 * Key store for systems that have none. Reading and writing always throw IOException, so no key
 * can ever be loaded or created.
 */
internal object SemCofre : CofreDaChave {
    override fun ler(): String? = throw IOException("sem cofre neste sistema")
    override fun gravar(chave: String): Nothing = throw IOException("sem cofre neste sistema")
}
