/*
 * Checks Languages.resolve on a table of tags, where null means no language, and byCode's
 * fallbacks.
 */
package com.ixvonia.xtranslate.data

import org.junit.Assert.assertEquals
import org.junit.Test

class LanguagesTest {
    @Test
    fun resolveMatchesExactTagsThenPrimarySubtags() {
        // Matching ignores case and surrounding spaces. A bare primary subtag picks one regional
        // entry (es → es-MX), while auto, empty, null or unknown tags resolve to nothing.
        val cases = mapOf(
            "es-ES" to "es-ES", "es" to "es-MX", "PT-pt" to "pt-PT", "zh-Hans" to "zh", "ar" to "ar-EG",
            " ja " to "ja", "auto" to null, "" to null, null to null, "xx-YY" to null,
        )
        cases.forEach { (tag, code) -> assertEquals("$tag", code, Languages.resolve(tag)?.code) }
    }

    @Test
    fun byCodeFallsBackToTheDefault() {
        assertEquals(Languages.Auto, Languages.byCode("auto"))
        // An unknown code gives Default, while "auto" maps to Auto rather than falling back.
        assertEquals(Languages.Default, Languages.byCode("xx"))
    }
}
