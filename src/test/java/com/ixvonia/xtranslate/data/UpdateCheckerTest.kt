/*
 * Runs UpdateChecker.check against ApiStandIn serving a temporary latest.json, with installed
 * version code 14. Each outcome is checked in turn: a newer release, up to date, a reply lacking
 * version_code, a missing file and a blank URL.
 */
package com.ixvonia.xtranslate.data

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.ApiStandIn

class UpdateCheckerTest {
    private val latest = File.createTempFile("latest", ".json")
    private val standIn = ApiStandIn(latest).start()

    @After
    fun stop() {
        standIn.stop()
        latest.delete()
    }

    private fun check(json: String?): UpdateStatus {
        // Passing null deletes the file, so the server answers 404.
        if (json == null) latest.delete() else latest.writeText(json)
        return runBlocking { UpdateChecker().check(standIn.url, 14) }
    }

    @Test
    fun outcomes() {
        // Available carries the URL without its trailing slash. With a filename the link is
        // base/download/<filename>; without one it is the base itself, and the name falls back to
        // "v" plus the code.
        val base = standIn.url.trimEnd('/')
        assertEquals(
            UpdateStatus.Available("1.0", 20, base, "$base/download/x.apk"),
            check("""{"version_code":20,"version_name":"1.0","filename":"x.apk"}"""),
        )
        assertEquals(UpdateStatus.Available("v15", 15, base, base), check("""{"version_code":15}"""))
        // An equal version code, 14, counts as up to date.
        assertEquals(UpdateStatus.UpToDate, check("""{"version_code":14,"version_name":"0.8.1"}"""))
        assertEquals(UpdateStatus.Error("Server returned no version_code; older release?"), check("""{"version_name":"2.0"}"""))
        assertEquals(UpdateStatus.Error("HTTP 404"), check(null))
        // A URL of only spaces and a slash counts as not configured.
        assertEquals(UpdateStatus.Error("No distribution URL configured."), runBlocking { UpdateChecker().check(" / ", 14) })
    }
}
