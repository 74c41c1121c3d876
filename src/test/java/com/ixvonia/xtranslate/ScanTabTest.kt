/*
 * Tests the Scan tab with native graphics, so text drawn on a bitmap is real pixels for the app's
 * recognition. takePhoto presses Take Photo, checks that an image capture intent was started for a
 * result, and answers it with the bitmap in the data extra, as a camera app would. One test
 * expects printed text to be recognised, translated and spoken only when asked. The other expects
 * an oversized image to raise an error banner that Dismiss removes.
 */
package com.ixvonia.xtranslate

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTabTest {
    @get:Rule val app = AppRule()

    /** Takes the photo: the camera app answers with [photo]. */
    private fun takePhoto(photo: Bitmap) {
        app.text("Take Photo").performClick()
        val shadow = shadowOf(app.compose.activity)
        val capture = shadow.nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.action)
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
    }

    /**
     * A 640 by 120 white image with black 48-pixel text starting at x 20 on baseline 75.
     */
    private fun printed(text: String) = Bitmap.createBitmap(640, 120, Bitmap.Config.ARGB_8888).also {
        val canvas = Canvas(it)
        canvas.drawColor(Color.WHITE)
        canvas.drawText(text, 20f, 75f, Paint().apply { color = Color.BLACK; textSize = 48f; isAntiAlias = true })
    }

    @Test
    fun recognisesPrintedTextTranslatesAndSpeaksIt() {
        app.tab("Scan")
        takePhoto(printed("Where is the station"))
        app.waitFor("[ja] Where is the station")
        app.text("Where is the station").assertExists()
        // Recognition and translation alone create no MediaPlayer.
        assertTrue(app.players.isEmpty())

        // Tapping Translate sends the Japanese translation for speech with voice Ara, as the next
        // assertion checks.
        app.text("Translate").performClick()
        val spoken = app.spoken().single()
        assertTrue(spoken, "\"text\":\"[ja] Where is the station\"" in spoken && "\"voice_id\":\"Ara\"" in spoken)
    }

    @Test
    fun anOcrFailureShowsInTheBannerUntilDismissed() {
        app.tab("Scan")
        // A 1 by 40000 bitmap, which the test expects to fail with an Image too large message.
        takePhoto(Bitmap.createBitmap(1, 40_000, Bitmap.Config.ARGB_8888))
        app.waitFor("Image too large", substring = true)
        app.text("Dismiss").performClick()
        app.text("Image too large", substring = true).assertDoesNotExist()
    }
}
