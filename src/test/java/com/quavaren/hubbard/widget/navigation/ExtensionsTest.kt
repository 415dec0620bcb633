/*
 * Covers setUpWithNavController, popBackStackToStart and addDeepLinks on a HOME, SHOWS, SHOW,
 * ARTIST graph. The view model's observer navigates on Screen destinations as the app does. The
 * button is bound to SHOWS with SHOW as its other id and logs clicks as TOOLBAR. The back stack is
 * compared as screen ids from bottom to top.
 */
package com.quavaren.hubbard.widget.navigation

import android.net.Uri
import android.widget.ImageView
import androidx.navigation.NavDestination
import com.quavaren.example.*
import com.quavaren.hubbard.NavigationViewModel
import com.quavaren.hubbard.data.api.AppScreen
import com.quavaren.hubbard.data.navigation.Destination
import com.quavaren.hubbard.manager.AnalyticsManager
import com.quavaren.hubbard.manager.NavSource
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExtensionsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val nav = screens(context, HOME, SHOWS, SHOW, ARTIST)
    private val vm = NavigationViewModel().apply {
        destination.observeForever { if (it is Destination.Screen) nav.navigate(it.resId) }
    }
    private val analytics = AnalyticsManager()
    private val screen = AppScreen(SHOWS, listOf(SHOW))
    private val button = ImageView(context)
    private fun setUp(clear: Boolean) = button.setUpWithNavController(screen, vm, nav, analytics, NavSource.TOOLBAR, clear)
    /**
     * Drops the first entry, the graph itself, leaving screen ids bottom to top.
     */
    private fun stack() = nav.currentBackStack.value.drop(1).map { it.destination.id }

    @Test
    fun clickLogsPopsToStartAndNavigates() {
        // With clear set, a click from ARTIST logs one event, pops back to HOME and then opens
        // SHOWS.
        setUp(true)
        nav.navigate(ARTIST)
        button.performClick()
        assertEquals(listOf(NavSource.TOOLBAR to screen), analytics.navEvents)
        assertEquals(listOf(HOME, SHOWS), stack())
    }

    @Test
    fun clickKeepsTheBackStackWhenAskedTo() {
        // Without clear, SHOWS goes on top of ARTIST. popBackStackToStart is true only when
        // something was popped.
        setUp(false)
        nav.navigate(ARTIST)
        button.performClick()
        assertEquals(listOf(HOME, ARTIST, SHOWS), stack())
        assertTrue(nav.popBackStackToStart())
        assertEquals(listOf(HOME), stack())
        assertFalse(nav.popBackStackToStart())
    }

    @Test
    fun selectedOnItsScreenAndItsOtherIds() {
        setUp(true)
        // Not selected on HOME even before any navigation.
        assertFalse(button.isSelected)
        // Selected on SHOWS and on SHOW, its listed other id, and cleared elsewhere.
        for ((id, selected) in listOf(SHOWS to true, ARTIST to false, SHOW to true, HOME to false)) {
            nav.navigate(id)
            assertEquals(selected, button.isSelected)
        }
    }

    @Test
    fun deepLinksFillPlaceholdersOncePerHost() {
        // One template per placeholder: the scheme becomes live.station.example and the host
        // matches the three station hosts. Other hosts fail, and null arrays add no links.
        val artist = NavDestination("screen")
        artist.addDeepLinks(arrayOf("%DEEP_LINK_SCHEME%://artist/{id}"), arrayOf("https://%HOST_NAME%/artist/{id}"))
        for (link in listOf("live.station.example:/", "https://live.station.example", "https://station.example", "https://www.station.example"))
            assertTrue(link, artist.hasDeepLink(Uri.parse("$link/artist/1")))
        assertFalse(artist.hasDeepLink(Uri.parse("https://other.example/artist/1")))
        assertFalse(NavDestination("screen").apply { addDeepLinks(null, null) }.hasDeepLink(Uri.parse("https://station.example/artist/1")))
    }
}
