package com.ixvonia.xtranslate.data

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * Local store for API-key profiles, languages, voices and other app settings,
 * kept in plain SharedPreferences.
 */
class Settings(context: Context) {
    private val prefs = context.getSharedPreferences("xtranslate", Context.MODE_PRIVATE)

    companion object {
        private const val KEY_API = "api_key"
        private const val KEY_MODEL = "model"
        private const val KEY_SOURCE = "source_lang"
        private const val KEY_TARGET = "target_lang"
        private const val KEY_MY_VOICE = "my_voice"
        private const val KEY_THEIR_VOICE = "their_voice"
        private const val KEY_DISTRO = "distribution_url"
        private const val KEY_CONVO_SPEAK = "convo_speak_enabled"
        private const val KEY_FAVORITES = "favorite_languages"
        private const val KEY_PROFILES = "api_profiles"
        private const val KEY_ACTIVE_PROFILE = "active_api_profile_id"

        const val DEFAULT_MODEL = "grok-4-1-fast-non-reasoning"
        const val DEFAULT_DISTRO_URL = "https://distribution.example"

        private val json = Json { ignoreUnknownKeys = true }
        private val profilesSerializer = ListSerializer(ApiProfile.serializer())

    }

    // ---------- saved API-key profiles ----------
    // Profiles are stored as a JSON list; the active profile's key is mirrored into
    // the legacy single-key field.

    /** All saved profiles. Migrates a pre-profiles single key into one on first read. */
    fun profiles(): List<ApiProfile> {
        // Runs before every read; once KEY_PROFILES exists, even as "[]", the check returns at
        // once.
        migrateLegacyKeyIfNeeded()
        val blob = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        // A corrupt or unreadable blob yields an empty list rather than throwing.
        return runCatching { json.decodeFromString(profilesSerializer, blob) }.getOrDefault(emptyList())
    }

    /** Id of the selected profile, or null when none is chosen. */
    var activeProfileId: String?
        get() = prefs.getString(KEY_ACTIVE_PROFILE, null)
        set(v) { prefs.edit().putString(KEY_ACTIVE_PROFILE, v).apply() }

    /** The selected profile, or the first saved one, or null when there are none. */
    fun activeProfile(): ApiProfile? {
        // A stale id, such as one whose profile was removed, falls back to the first profile
        // instead of returning null.
        val id = activeProfileId ?: return profiles().firstOrNull()
        return profiles().firstOrNull { it.id == id } ?: profiles().firstOrNull()
    }

    /** The key in use — from the active profile, else the legacy single key. */
    val apiKey: String get() = activeProfile()?.key ?: legacyApiKey

    /** Base URL for the active profile's provider, xAI when there is none. */
    val apiBaseUrl: String get() = activeProfile()?.baseUrl ?: ApiProvider.Xai.baseUrl

    /** Provider of the active profile. */
    val activeProvider: ApiProvider get() = activeProfile()?.provider ?: ApiProvider.Xai

    /**
     * Save [key] as a profile, sniffing its provider (label auto-generated when [label]
     * is not given or blank), make it active, and mirror it to the legacy key.
     */
    fun addProfile(key: String, label: String? = null): ApiProfile {
        val k = key.trim()
        val provider = ApiProvider.detect(k)
        val profile = ApiProfile(
            id = UUID.randomUUID().toString(),
            label = label?.ifBlank { null } ?: ApiProfile.defaultLabel(provider, k),
            key = k,
            provider = provider,
        )
        val next = profiles() + profile
        writeProfiles(next)
        activeProfileId = profile.id
        // writeProfiles mirrored the previous active profile because the id was not yet switched,
        // so the new key must overwrite the mirror here.
        prefs.edit().putString(KEY_API, k).apply()   // keep the legacy mirror in step
        return profile
    }

    /** Remove a profile; if it was active, select another (or clear). */
    fun removeProfile(id: String) {
        val next = profiles().filterNot { it.id == id }
        writeProfiles(next)
        // writeProfiles has already mirrored the first remaining key, because the removed id no
        // longer matches. With none left, the legacy key becomes "" and the id null.
        if (activeProfileId == id) activeProfileId = next.firstOrNull()?.id
    }

    /** Rename a profile; a blank name keeps the old label. */
    fun renameProfile(id: String, newLabel: String) {
        // The label is trimmed first, so a whitespace-only name also keeps the old label. An
        // unknown id rewrites the list unchanged.
        writeProfiles(profiles().map { if (it.id == id) it.copy(label = newLabel.trim().ifEmpty { it.label }) else it })
    }

    private fun writeProfiles(list: List<ApiProfile>) {
        prefs.edit().putString(KEY_PROFILES, json.encodeToString(profilesSerializer, list)).apply()
        // Mirror the active profile's key into the legacy field so non-profile readers
        // stay correct.
        val active = list.firstOrNull { it.id == activeProfileId } ?: list.firstOrNull()
        prefs.edit().putString(KEY_API, active?.key ?: "").apply()
    }

    /** One-time: lift a pre-profiles single `api_key` into the first profile, active. */
    private fun migrateLegacyKeyIfNeeded() {
        // Presence of the key, not its content, marks migration as done, so a legacy key written
        // later is never lifted.
        if (prefs.contains(KEY_PROFILES)) return
        val legacy = (prefs.getString(KEY_API, "") ?: "").trim()
        if (legacy.isEmpty()) {
            // Writing "[]" records that there was nothing to migrate, so this runs at most once.
            prefs.edit().putString(KEY_PROFILES, "[]").apply()
            return
        }
        val provider = ApiProvider.detect(legacy)
        val profile = ApiProfile(
            id = UUID.randomUUID().toString(),
            label = ApiProfile.defaultLabel(provider, legacy),
            key = legacy,
            provider = provider,
        )
        // One edit, so the list and the active id are committed together.
        prefs.edit()
            .putString(KEY_PROFILES, json.encodeToString(profilesSerializer, listOf(profile)))
            .putString(KEY_ACTIVE_PROFILE, profile.id)
            .apply()
    }

    private val legacyApiKey: String get() = (prefs.getString(KEY_API, "") ?: "").trim()

    /**
     * The default applies only when the key is absent.
     */
    var model: String
        get() = prefs.getString(KEY_MODEL, DEFAULT_MODEL)!!
        set(v) = prefs.edit().putString(KEY_MODEL, v).apply()

    var sourceLanguage: String
        get() = prefs.getString(KEY_SOURCE, Languages.Default.code)!!
        set(v) = prefs.edit().putString(KEY_SOURCE, v).apply()

    var targetLanguage: String
        get() = prefs.getString(KEY_TARGET, Languages.DefaultTarget.code)!!
        set(v) = prefs.edit().putString(KEY_TARGET, v).apply()

    var myVoice: String
        get() = prefs.getString(KEY_MY_VOICE, Voice.Default.id)!!
        set(v) = prefs.edit().putString(KEY_MY_VOICE, v).apply()

    var theirVoice: String
        get() = prefs.getString(KEY_THEIR_VOICE, Voice.Sal.id)!!
        set(v) = prefs.edit().putString(KEY_THEIR_VOICE, v).apply()

    /** Base URL of the distribution server; saved trimmed and without trailing slashes. */
    var distributionUrl: String
        get() = prefs.getString(KEY_DISTRO, DEFAULT_DISTRO_URL)!!
        set(v) = prefs.edit().putString(KEY_DISTRO, v.trim().trimEnd('/')).apply()

    /** Whether the conversation screen speaks aloud. Off by default. */
    var convoSpeakEnabled: Boolean
        get() = prefs.getBoolean(KEY_CONVO_SPEAK, false)
        set(v) = prefs.edit().putBoolean(KEY_CONVO_SPEAK, v).apply()

    /** Favourite language codes. */
    var favoriteLanguages: Set<String>
        get() = prefs.getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet()
        set(v) = prefs.edit().putStringSet(KEY_FAVORITES, v).apply()
}
