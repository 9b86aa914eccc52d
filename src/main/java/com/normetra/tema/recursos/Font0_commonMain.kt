/*
 * Declares the two variable fonts as lazy extension properties on Res.font and registers both by
 * name into a map supplied by the caller. Each FontResource holds one unqualified ResourceItem
 * that points to a .ttf file under the MD prefix.
 */
package com.normetra.tema.recursos

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res prepends in readBytes and getUri.
 */
private const val MD: String = "composeResources/com.normetra.tema.recursos/"

@delegate:ResourceContentHash(-296278194)
@OptIn(InternalResourceApi::class)
internal val Res.font.geist_mono_variable: FontResource by lazy { 
      FontResource(id = "font:geist_mono_variable", items = setOf(
          ResourceItem(setOf(), "${MD}font/geist_mono_variable.ttf", -1, -1),
      ))
    }

@delegate:ResourceContentHash(1542022547)
@OptIn(InternalResourceApi::class)
internal val Res.font.plus_jakarta_sans_variable: FontResource by lazy { 
      FontResource(id = "font:plus_jakarta_sans_variable", items = setOf(
          ResourceItem(setOf(), "${MD}font/plus_jakarta_sans_variable.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // The keys are bare names without the "font:" prefix used in the ids, and put replaces any entry
  // with the same key.
  map.put("geist_mono_variable", Res.font.geist_mono_variable)
  map.put("plus_jakarta_sans_variable", Res.font.plus_jakarta_sans_variable)
}
