package com.quavaren.hubbard.data.hll

/** An artist in the timeline; [id] is empty when the artist has no page. */
data class TimelineArtist(val id: String, val name: String)
