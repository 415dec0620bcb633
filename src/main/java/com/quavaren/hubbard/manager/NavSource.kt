package com.quavaren.hubbard.manager

/** Where a navigation started. */
enum class NavSource { BOTTOM_NAVIGATION, TOOLBAR }
