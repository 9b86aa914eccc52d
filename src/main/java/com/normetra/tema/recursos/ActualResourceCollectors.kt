/*
 * Exposes read-only maps of the packaged resources of each kind, keyed by resource name, as
 * extension properties on Res. Each backing map is created lazily on first access. Only the font
 * map is filled, by the font collector, so the drawable, string, array and plural maps stay empty.
 */
package com.normetra.tema.recursos

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val drawableResources: MutableMap<String, DrawableResource> by lazy { mutableMapOf() }
private val stringResources: MutableMap<String, StringResource> by lazy { mutableMapOf() }
private val stringArrayResources: MutableMap<String, StringArrayResource> by lazy { mutableMapOf() }
private val pluralStringResources: MutableMap<String, PluralStringResource> by lazy { mutableMapOf() }
/**
 * The collector runs inside lazy, so it fills the map once, on the first read of allFontResources;
 * that read also builds each font's own lazy property.
 */
private val fontResources: MutableMap<String, FontResource> by lazy {
    mutableMapOf<String, FontResource>().also { map ->
        @OptIn(InternalResourceApi::class)
        _collectCommonMainFont0Resources(map)
    }
}

/**
 * Each getter hands back the same mutable backing instance, typed as a read-only Map.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = drawableResources

public val Res.allStringResources: Map<String, StringResource>
    get() = stringResources

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = stringArrayResources

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = pluralStringResources

public val Res.allFontResources: Map<String, FontResource>
    get() = fontResources
