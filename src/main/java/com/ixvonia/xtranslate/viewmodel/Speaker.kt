/*
 * Declares a two-value enum whose constants carry no fields or behavior.
 */
package com.ixvonia.xtranslate.viewmodel

enum class Speaker { Me, Them }
