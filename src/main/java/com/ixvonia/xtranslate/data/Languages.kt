package com.ixvonia.xtranslate.data

/**
 * Shared language catalog.
 *
 * Note: the auto-detect entry is held separately from [Concrete], so it is
 * never treated as a real language; [All] puts it first.
 */
object Languages {

    /** Sentinel code used by the auto-detect entry. */
    const val AutoCode = "auto"

    val Auto = Language(AutoCode, "Auto-detect", "\uD83C\uDF10")

    val Concrete: List<Language> = listOf(
        Language("en", "English", "\uD83C\uDDFA\uD83C\uDDF8"),
        Language("ja", "Japanese", "\uD83C\uDDEF\uD83C\uDDF5"),
        Language("es-MX", "Spanish (Mexico)", "\uD83C\uDDF2\uD83C\uDDFD"),
        Language("es-ES", "Spanish (Spain)", "\uD83C\uDDEA\uD83C\uDDF8"),
        Language("fr", "French", "\uD83C\uDDEB\uD83C\uDDF7"),
        Language("de", "German", "\uD83C\uDDE9\uD83C\uDDEA"),
        Language("it", "Italian", "\uD83C\uDDEE\uD83C\uDDF9"),
        Language("pt-BR", "Portuguese (Brazil)", "\uD83C\uDDE7\uD83C\uDDF7"),
        Language("pt-PT", "Portuguese (Portugal)", "\uD83C\uDDF5\uD83C\uDDF9"),
        Language("zh", "Chinese (Simplified)", "\uD83C\uDDE8\uD83C\uDDF3"),
        Language("ko", "Korean", "\uD83C\uDDF0\uD83C\uDDF7"),
        Language("hi", "Hindi", "\uD83C\uDDEE\uD83C\uDDF3"),
        Language("ar-EG", "Arabic (Egypt)", "\uD83C\uDDEA\uD83C\uDDEC"),
        Language("ar-SA", "Arabic (Saudi Arabia)", "\uD83C\uDDF8\uD83C\uDDE6"),
        Language("ar-AE", "Arabic (UAE)", "\uD83C\uDDE6\uD83C\uDDEA"),
        Language("bn", "Bengali", "\uD83C\uDDE7\uD83C\uDDE9"),
        Language("id", "Indonesian", "\uD83C\uDDEE\uD83C\uDDE9"),
        Language("ru", "Russian", "\uD83C\uDDF7\uD83C\uDDFA"),
        Language("tr", "Turkish", "\uD83C\uDDF9\uD83C\uDDF7"),
        Language("vi", "Vietnamese", "\uD83C\uDDFB\uD83C\uDDF3"),
    )

    /** Auto-detect first, then the concrete languages. */
    val All: List<Language> = listOf(Auto) + Concrete

    /**
     * first throws when no entry matches, so dropping "en" or "ja" from Concrete fails the first
     * time Languages is used.
     */
    val Default: Language = Concrete.first { it.code == "en" }
    val DefaultTarget: Language = Concrete.first { it.code == "ja" }

    /**
     * Any code other than "auto" that isn't listed falls back to Default, so this never returns
     * null.
     */
    fun byCode(code: String): Language =
        if (code == AutoCode) Auto
        else Concrete.firstOrNull { it.code == code } ?: Default

    /**
     * Resolves a raw language tag (e.g. "es", "es-ES", "es-MX", "zh", "zh-Hans")
     * to one of our supported [Language] entries.
     *
     * Matching is case-insensitive and tries, in order:
     *  1. The exact code as given.
     *  2. The first supported code that shares the same primary subtag
     *     (e.g. `es` matches `es-MX`).
     *
     * Returns `null` for empty input, the auto-detect code, or when nothing
     * matches.
     */
    fun resolve(code: String?): Language? {
        // Null, blank and mixed-case input are normalized here. Null and blank both become "" and
        // return null.
        val raw = code?.trim()?.lowercase().orEmpty()
        if (raw.isEmpty() || raw == AutoCode) return null

        // The exact match runs first so "es-es" picks es-ES rather than es-MX, the first Spanish
        // entry.
        Concrete.firstOrNull { it.code.lowercase() == raw }?.let { return it }

        // A tag without "-" is its own primary subtag. Order in Concrete breaks ties: "es" gives
        // es-MX, "ar" gives ar-EG, "zh-Hans" gives zh.
        val primary = raw.substringBefore("-")
        Concrete.firstOrNull { it.code.lowercase().substringBefore("-") == primary }
            ?.let { return it }

        return null
    }

    fun isAuto(lang: Language): Boolean = lang.code == AutoCode
}
