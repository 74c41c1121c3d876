/*
 * Value type pairing a language code with its display name and flag.
 */
package com.ixvonia.xtranslate.data

data class Language(val code: String, val displayName: String, val flag: String)
