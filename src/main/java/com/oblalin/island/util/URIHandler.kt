package com.oblalin.island.util

import android.net.Uri

/**
 * Takes over the loading of the URIs that it matches.
 */
interface URIHandler {
    fun matches(uri: Uri): Boolean

    fun handle(uri: Uri)
}
