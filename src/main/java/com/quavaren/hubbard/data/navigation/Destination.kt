package com.quavaren.hubbard.data.navigation

import com.quavaren.hubbard.data.api.AppScreen

/** Where the app can navigate: a screen of its nav graph, or an artist's page. */
sealed class Destination {
    /** The nav graph destination [resId]. */
    data class Screen(val resId: Int) : Destination()

    data class Artist(val artistId: String) : Destination()

    companion object {
        fun fromAppScreen(appScreen: AppScreen): Destination = Screen(appScreen.navigationResId)
    }
}
