/*
 * Defines a two-value enum, where AutoDetect has ordinal 0 and Assigned has ordinal 1.
 */
package com.ixvonia.xtranslate.viewmodel

enum class ConvoMode {
    AutoDetect,
    Assigned
}
