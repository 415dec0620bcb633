/*
 * A text span that, when tapped, asks the shared NavigationViewModel to open one artist's page,
 * and the view model's observers do the navigating.
 */
package com.quavaren.hubbard.view

import android.text.style.ClickableSpan
import android.view.View
import com.quavaren.hubbard.NavigationViewModel
import com.quavaren.hubbard.data.navigation.Destination

/** A span whose click navigates to the artist [artistId]. */
class ArtistClickableSpan(
    private val navigationViewModel: NavigationViewModel,
    private val artistId: String,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        navigationViewModel.navigateTo(Destination.Artist(artistId))
    }
}
