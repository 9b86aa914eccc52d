/*
 * Res prepends the module's composeResources prefix to a relative path and delegates reading or
 * URI lookup to the library. Its empty nested objects serve as receivers for per-kind properties
 * such as Res.font.
 */
package com.normetra.tema.recursos

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * This is a suspend function, so it must be called from a coroutine.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/com.normetra.tema.recursos/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/com.normetra.tema.recursos/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
