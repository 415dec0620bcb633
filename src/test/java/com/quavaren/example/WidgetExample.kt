/*
 * Builds a four-screen NavController and a NavigationViewModel whose Screen destinations the
 * observer navigates to, then runs the widget helpers against them and prints what they did. It
 * binds artist names with one missing id and taps the last link. It ties a button to SHOWS (with
 * SHOW as its other id), checks selection around navigation and clicks it. It then adds
 * placeholder deep links to ARTIST and follows two links. screens, spans and the id constants are
 * shared with the widget tests.
 */
package com.quavaren.example

import android.content.Context
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.*
import com.quavaren.hubbard.NavigationViewModel
import com.quavaren.hubbard.data.api.AppScreen
import com.quavaren.hubbard.data.hll.TimelineArtist
import com.quavaren.hubbard.data.navigation.Destination
import com.quavaren.hubbard.manager.AnalyticsManager
import com.quavaren.hubbard.manager.NavSource
import com.quavaren.hubbard.widget.binding.bindClickableArtists
import com.quavaren.hubbard.widget.navigation.addDeepLinks
import com.quavaren.hubbard.widget.navigation.setUpWithNavController
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Destination ids. screens() makes the first one passed, HOME here, the start destination.
 */
const val HOME = 1
const val SHOWS = 2
const val SHOW = 3
const val ARTIST = 4

/** A NavController whose graph has one plain screen per id, the first id being the start. */
fun screens(context: Context, vararg ids: Int) = NavController(context).apply {
    // Registers the "screen" navigator that every NavDestination("screen") in the graph resolves
    // to.
    navigatorProvider.addNavigator("screen", object : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination("screen")
    })
    // NavController registers NavGraphNavigator by default, so the graph can be built on it.
    // Calling screens with no ids fails at ids[0].
    graph = NavGraph(navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
        ids.forEach { addDestination(NavDestination("screen").also { d -> d.id = it }) }
        setStartDestination(ids[0])
    }
}

/**
 * Casts the text to Spanned, so it throws on a TextView whose text is a plain string.
 */
fun TextView.spans(): Array<ClickableSpan> = (text as Spanned).getSpans(0, length(), ClickableSpan::class.java)

/** The helpers as the app calls them. Run: mvn -q test -Dtest=WidgetExample -Dsurefire.failIfNoSpecifiedTests=false */
@RunWith(RobolectricTestRunner::class)
class WidgetExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val nav = screens(context, HOME, SHOWS, SHOW, ARTIST)
        val viewModel = NavigationViewModel()
        // The app observes the view model and navigates.
        viewModel.destination.observeForever {
            println("view model: $it")
            if (it is Destination.Screen) nav.navigate(it.resId)
        }

        val artists = TextView(context)
        // Bo has an empty id, so only Ann and Cy become links and the clickable count prints 2.
        artists.bindClickableArtists(
            listOf(TimelineArtist("a1", "Ann"), TimelineArtist("", "Bo"), TimelineArtist("c3", "Cy")), viewModel)
        println("artists: ${artists.text}, clickable: ${artists.spans().size}")
        // Taps Cy's link. The view model gets an Artist destination, which the observer prints
        // without navigating because it only acts on Screen.
        artists.spans().last().onClick(artists)

        val button = ImageView(context)
        val analytics = AnalyticsManager()
        button.setUpWithNavController(AppScreen(SHOWS, listOf(SHOW)), viewModel, nav, analytics, NavSource.BOTTOM_NAVIGATION)
        nav.navigate(ARTIST)
        println("on $ARTIST: selected ${button.isSelected}")
        button.performClick()
        println("clicked: on ${nav.currentDestination?.id}, back ${nav.previousBackStackEntry?.destination?.id}, selected ${button.isSelected}, logged ${analytics.navEvents}")
        nav.navigate(SHOW)
        println("on $SHOW: selected ${button.isSelected}")

        // The scheme and host placeholders are filled in by addDeepLinks. Both links below then
        // land on ARTIST, with ids "7" and "8".
        nav.graph.findNode(ARTIST)!!.addDeepLinks(
            arrayOf("%DEEP_LINK_SCHEME%://artist/{id}"), arrayOf("https://%HOST_NAME%/artist/{id}"))
        for (link in listOf("live.station.example://artist/7", "https://www.station.example/artist/8")) {
            nav.navigate(Uri.parse(link))
            println("$link: on ${nav.currentDestination?.id}, id ${nav.currentBackStackEntry?.arguments?.getString("id")}")
        }
    }
}
