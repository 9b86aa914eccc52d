package com.brilefen.sync

import kotlinx.serialization.Serializable

/**
 * A snapshot of download progress as reported by the BrileFen core extension.
 */
@Serializable
internal data class CoreDownloadProgress(val buckets: Map<String, CoreBucketProgress>)
