/*
 * Shows a list of timeline artists in a TextView as comma-separated names. When clicks are
 * enabled, each name gets an ArtistClickableSpan built from the navigation view model and that
 * artist's id.
 */
package com.quavaren.hubbard.widget.binding

import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.quavaren.hubbard.NavigationViewModel
import com.quavaren.hubbard.data.hll.TimelineArtist
import com.quavaren.hubbard.view.ArtistClickableSpan

@BindingAdapter("clickableArtists", "navigationViewModel", "clickableEnabled")
fun TextView.bindClickableArtists(
    artists: List<TimelineArtist>?,
    navigationViewModel: NavigationViewModel?,
    enabled: Boolean = true,
) {
    // A null or empty list only clears the text. The movement method and highlight color are left
    // as they were.
    if (artists.isNullOrEmpty()) {
        text = null
        return
    }

    // LinkMovementMethod is what lets the spans receive taps. The transparent highlight hides the
    // selection color shown on a tapped link.
    movementMethod = LinkMovementMethod.getInstance()
    highlightColor = Color.TRANSPARENT

    val builder = SpannableStringBuilder()
    artists.forEach { artist ->
        if (builder.isNotEmpty()) {
            builder.append(", ")
        }
        // This is read after the separator, so the span covers only the name. For example, after
        // "Ann" the next name starts at 5.
        val start = builder.length
        builder.append(artist.name)
        // Artists with an empty id stay plain text.
        if (enabled && artist.id.isNotEmpty() && navigationViewModel != null) {
            builder.setSpan(
                ArtistClickableSpan(navigationViewModel, artist.id),
                start,
                builder.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    text = builder
}
