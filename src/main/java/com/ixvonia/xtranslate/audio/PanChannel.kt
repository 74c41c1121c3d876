package com.ixvonia.xtranslate.audio

/** Output channel for `StereoPanPlayer`. */
enum class PanChannel { Left, Right }
