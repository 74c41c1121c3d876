/*
 * Keeps one shared set of favorite language codes, loaded from Settings when first created. toggle
 * updates the StateFlow first, then writes the same set back to Settings. get builds that single
 * instance lazily.
 */
package com.ixvonia.xtranslate.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The user's favorite languages.
 *
 *  Persisted through [Settings] and held in a [StateFlow] so observers see
 *  every toggle as it happens.
 */
class FavoritesStore private constructor(context: Context) {

    private val settings = Settings(context.applicationContext)

    private val _favorites = MutableStateFlow(settings.favoriteLanguages)
    val favorites: StateFlow<Set<String>> = _favorites.asStateFlow()

    fun toggle(code: String) {
        val next = _favorites.value.let {
            // Flips membership: "fr" in {en, fr} yields {en}, otherwise {en, fr, …}.
            if (code in it) it - code else it + code
        }
        _favorites.value = next
        settings.favoriteLanguages = next
    }

    companion object {
        @Volatile
        private var instance: FavoritesStore? = null

        fun get(context: Context): FavoritesStore =
            instance ?: synchronized(this) {
                instance ?: FavoritesStore(context.applicationContext).also { instance = it }
            }
    }
}
