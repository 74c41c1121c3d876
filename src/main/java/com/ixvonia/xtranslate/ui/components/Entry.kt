package com.ixvonia.xtranslate.ui.components

import com.ixvonia.xtranslate.data.Language

/**
 * One row in a language picker list: either a language item or a divider.
 */
sealed interface Entry {
    data class Item(
        val lang: Language,
        val isFavorite: Boolean,
        val canFavorite: Boolean,
    ) : Entry

    /**
     * A single object, so every divider row compares equal.
     */
    data object Divider : Entry
}
