package com.ixvonia.xtranslate.viewmodel

/** Which push-to-talk mic is currently active. */
enum class Direction {
    /**
     * Each name gives the spoken language first, then the translation language.
     */
    FromTo, // listening in the source language  → translate to target
    ToFrom, // listening in the target language  → translate to source
}
