package com.quavaren.hubbard.widget.navigation

import android.os.Bundle
import android.widget.ImageView
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import com.quavaren.hubbard.NavigationViewModel
import com.quavaren.hubbard.data.api.AppScreen
import com.quavaren.hubbard.data.navigation.Destination
import com.quavaren.hubbard.manager.AnalyticsManager
import com.quavaren.hubbard.manager.NavSource
import java.lang.ref.WeakReference

/**
 * Sets up the [ImageView] to navigate to [appScreen] via [NavigationViewModel.navigateTo] when it is clicked
 *
 * @param appScreen the [AppScreen] to navigate to
 * @param navigationViewModel the [NavigationViewModel] to use for navigation
 * @param navController the [NavController] to determine when to unselect this view
 * @param clearBackStack Clears backstack up to start destination.
 * This should be used for root level destinations.
 */
fun ImageView.setUpWithNavController(
    appScreen: AppScreen,
    navigationViewModel: NavigationViewModel,
    navController: NavController,
    analyticsManager: AnalyticsManager,
    navSource: NavSource,
    clearBackStack: Boolean = true
) {
    setOnClickListener {
        analyticsManager.logNavEvent(navSource, appScreen)
        if (clearBackStack) navController.popBackStackToStart()
        navigationViewModel.navigateTo(
            destination = Destination.fromAppScreen(appScreen),
        )
    }
    (tag as? NavController.OnDestinationChangedListener)?.let {
        navController.removeOnDestinationChangedListener(it)
    }
    // The controller outlives the view, so a weak reference lets the view be collected.
    val weakRef = WeakReference(this)
    val listener = object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(
            controller: NavController,
            destination: NavDestination,
            arguments: Bundle?
        ) {
            val ref = weakRef.get()
            // Once the view is gone, the listener unregisters itself on the next destination
            // change.
            if (ref == null) {
                navController.removeOnDestinationChangedListener(this)
                return
            }
            ref.isSelected = destination.id == appScreen.navigationResId ||
                    appScreen.otherResIds.contains(destination.id)
        }
    }
    // Kept in the tag so the next call can remove it.
    tag = listener
    navController.addOnDestinationChangedListener(listener)
}

/**
 * Passing false keeps the start destination itself on the stack.
 */
fun NavController.popBackStackToStart(): Boolean =
    popBackStack(graph.startDestinationId, false)

/** Adds deep links after substituting the scheme and host placeholders in each link. */
fun NavDestination.addDeepLinks(schemeLinks: Array<out String>?, hostLinks: Array<out String>?) {
    schemeLinks?.forEach { link ->
        addDeepLink(link.replace("%DEEP_LINK_SCHEME%", "live.station.example"))
    }
    // Each host link registers three deep links, one per host name.
    hostLinks?.forEach { link ->
        addDeepLink(link.replace("%HOST_NAME%", "live.station.example"))
        addDeepLink(link.replace("%HOST_NAME%", "station.example"))
        addDeepLink(link.replace("%HOST_NAME%", "www.station.example"))
    }
}
