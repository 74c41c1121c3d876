/*
 * Lists the selectable voices, each with an id and a short label.
 */
package com.ixvonia.xtranslate.data

enum class Voice(val id: String, val description: String) {
    Ara("Ara", "Warm & friendly"),
    Eve("Eve", "Energetic & upbeat"),
    Leo("Leo", "Authoritative & strong"),
    Rex("Rex", "Confident & clear"),
    Sal("Sal", "Smooth & balanced");

    companion object {
        val Default = Ara

        /**
         * Matching ignores case, so "eve" gives Eve. A null or unknown id returns Default.
         */
        fun fromId(id: String?): Voice =
            entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: Default
    }
}
