package com.quavaren.hubbard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.quavaren.hubbard.data.navigation.Destination

/** Hands each destination asked for on to the observers of [destination] (the app, which navigates). */
class NavigationViewModel : ViewModel() {
    private val _destination = MutableLiveData<Destination>()
    val destination: LiveData<Destination> get() = _destination

    /** Call on the main thread; each call reaches the active observers. */
    fun navigateTo(destination: Destination) {
        _destination.value = destination
    }
}
