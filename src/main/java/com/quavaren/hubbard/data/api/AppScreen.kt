package com.quavaren.hubbard.data.api

/**
 * A screen of the app: [navigationResId] is its nav graph destination, [otherResIds] the
 * destinations that also belong to it (a navigation button stays selected on them too).
 */
data class AppScreen(val navigationResId: Int, val otherResIds: List<Int> = emptyList())
