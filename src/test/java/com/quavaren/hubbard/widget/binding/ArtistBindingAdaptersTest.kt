/*
 * Checks that bindClickableArtists shows names joined by ", " and links only artists that have an
 * id, when links are enabled and a view model is given. It checks that tapping a link posts that
 * artist's Destination.Artist, and that an empty or null list clears the text. The view and view
 * model are reused across binds.
 */
package com.quavaren.hubbard.widget.binding

import android.text.Spanned
import android.widget.TextView
import com.quavaren.example.spans
import com.quavaren.hubbard.NavigationViewModel
import com.quavaren.hubbard.data.hll.TimelineArtist
import com.quavaren.hubbard.data.navigation.Destination
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtistBindingAdaptersTest {
    private val view = TextView(RuntimeEnvironment.getApplication())
    private val vm = NavigationViewModel()
    private val artists = listOf(TimelineArtist("a1", "Ann"), TimelineArtist("b2", "Bo"))
    /**
     * For each ClickableSpan, in span order, the text it covers.
     */
    private fun linked() = view.spans().map { (view.text as Spanned).run { subSequence(getSpanStart(it), getSpanEnd(it)).toString() } }

    @Test
    fun tappingANameNavigatesToThatArtist() {
        view.bindClickableArtists(artists, vm)
        assertEquals("Ann, Bo", view.text.toString())
        assertEquals(listOf("Ann", "Bo"), linked())
        // The second link belongs to Bo, so its tap must post Artist("b2").
        view.spans()[1].onClick(view)
        assertEquals(Destination.Artist("b2"), vm.destination.value)
    }

    @Test
    fun namesArePlainWhenDisabledWithoutIdOrWithoutViewModel() {
        // A false third argument leaves every name plain.
        view.bindClickableArtists(artists, vm, false)
        assertEquals(listOf<String>(), linked())
        view.bindClickableArtists(artists, null)
        assertEquals(listOf<String>(), linked())
        // An empty id leaves Ann as plain text while Bo stays linked, and the text keeps both
        // names.
        view.bindClickableArtists(listOf(TimelineArtist("", "Ann"), artists[1]), vm)
        assertEquals("Ann, Bo" to listOf("Bo"), view.text.toString() to linked())
    }

    @Test
    fun anEmptyOrNullListClearsTheText() {
        for (list in listOf(emptyList<TimelineArtist>(), null)) {
            // Binds a full list first so that clearing is seen, rather than an empty view that
            // stays empty.
            view.bindClickableArtists(artists, vm)
            view.bindClickableArtists(list, vm)
            assertEquals("", view.text.toString())
        }
    }
}
