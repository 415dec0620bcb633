package com.quavaren.hubbard.manager

import android.util.Log
import com.quavaren.hubbard.data.api.AppScreen

/** Records the app's analytics events. */
class AnalyticsManager {
    private val _navEvents = mutableListOf<Pair<NavSource, AppScreen>>()

    /** The navigation events logged so far, oldest first. */
    val navEvents: List<Pair<NavSource, AppScreen>> get() = _navEvents

    fun logNavEvent(navSource: NavSource, appScreen: AppScreen) {
        _navEvents += navSource to appScreen
        Log.i("AnalyticsManager", "nav from $navSource to $appScreen")
    }
}
