/*
 * Tests Settings' API key profiles on the "xtranslate" SharedPreferences file: adding, renaming
 * and removing profiles, and keeping one active profile whose key also shows as apiKey. It also
 * covers moving an old single api_key into a profile once and reading a profile's own baseUrl.
 */
package com.ixvonia.xtranslate.data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = Settings(context)

    @Test
    fun profilesKeepOneActiveKeyMirroredToTheLegacyField() {
        // Keys are trimmed on add; a blank label falls back to the provider name plus the key's
        // last four characters.
        val first = settings.addProfile("  xai-aaaa1111 ", "Work")
        val second = settings.addProfile("xai-bbbb2222", " ")
        assertEquals(listOf("Work", "Xai …2222"), settings.profiles().map { it.label })
        // The profile added last is active, and apiKey and apiBaseUrl follow it; with no baseUrl
        // given, the Xai provider URL is used.
        assertEquals("xai-bbbb2222", settings.apiKey)
        assertEquals(ApiProvider.Xai.baseUrl, settings.apiBaseUrl)

        // A blank new name is ignored.
        settings.renameProfile(first.id, "   ")
        assertEquals("Work", settings.profiles().first().label)

        // Removing the active profile makes the remaining one active; removing the last leaves no
        // active id and an empty apiKey.
        settings.removeProfile(second.id)
        assertEquals(first.id, settings.activeProfileId)
        assertEquals("xai-aaaa1111", settings.apiKey)
        settings.removeProfile(first.id)
        assertNull(settings.activeProfileId)
        assertEquals("", settings.apiKey)
    }

    @Test
    fun aLegacyKeyBecomesTheActiveProfileOnce() {
        // An old plain api_key, spaces included, becomes a trimmed profile on the first profiles()
        // call and is made active.
        context.getSharedPreferences("xtranslate", Context.MODE_PRIVATE).edit().putString("api_key", " xai-old9999 ").commit()
        val migrated = settings.profiles().single()
        assertEquals("xai-old9999" to "Xai …9999", migrated.key to migrated.label)
        assertEquals(migrated.id, settings.activeProfileId)
        settings.removeProfile(migrated.id)
        // Once migrated and removed, a later api_key is not picked up again, so migration runs
        // only once.
        context.getSharedPreferences("xtranslate", Context.MODE_PRIVATE).edit().putString("api_key", "xai-late").commit()
        assertEquals(emptyList<ApiProfile>(), settings.profiles())
    }

    @Test
    fun aStoredBaseUrlPointsTheProfileElsewhere() {
        context.getSharedPreferences("xtranslate", Context.MODE_PRIVATE).edit()
            .putString("api_profiles", """[{"id":"a","label":"L","key":"k","baseUrl":"http://localhost:1/"}]""").commit()
        assertEquals("http://localhost:1/" to "k", settings.apiBaseUrl to settings.apiKey)
    }
}
