// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition and its script packages),
// whose on-device engine can't run under Robolectric: the recognizer hands the image to Debian's
// tesseract (tesseract-ocr) off the main thread and fails its Task with tesseract's message.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/** Options for one script; [tesseractLanguage] is the tesseract language that reads it. */
interface TextRecognizerOptionsInterface {
    val tesseractLanguage: String
}

/** The recognized text, its lines separated by newlines. */
class Text(val text: String)

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.tesseractLanguage)
}

class TextRecognizer internal constructor(private val language: String) : Closeable {
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        thread(name = "tesseract", isDaemon = true) {
            try {
                source.setResult(Text(tesseract(image.bitmap)))
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    private fun tesseract(bitmap: Bitmap): String {
        val png = File.createTempFile("ocr", ".png")
        val err = File.createTempFile("ocr", ".err")
        try {
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val proc = ProcessBuilder("tesseract", png.path, "stdout", "-l", language)
                .redirectError(err).start()
            val out = proc.inputStream.bufferedReader().readText()
            if (proc.waitFor() != 0) throw IOException(err.readText().trim())
            return out.trim()
        } finally {
            png.delete()
            err.delete()
        }
    }

    override fun close() {}
}
