/*
 * Turns a bitmap into plain text with on-device ML Kit OCR, choosing the script model from a
 * language code. recognize wraps ML Kit's callback-based task in a suspend call. optionsFor picks
 * the options, and a fresh client processes the image. The success or failure listener then
 * resumes the coroutine and closes that client.
 */
package com.ixvonia.xtranslate.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Runs ML Kit OCR over a bitmap, picking the script-specific recognizer from the input language. */
object TextRecognizer {

    /**
     * Returns the text ML Kit recognized in [bitmap]. The recognizer client is closed once
     * recognition succeeds or fails.
     */
    suspend fun recognize(bitmap: Bitmap, languageCode: String): String =
        suspendCancellableCoroutine { cont ->
            val options = optionsFor(languageCode)
            // The name is fully qualified because inside this object the bare name TextRecognizer
            // means the object itself, not ML Kit's client interface. Each call builds its own
            // client, so closing it below affects no other call.
            val client: com.google.mlkit.vision.text.TextRecognizer = TextRecognition.getClient(options)
            // Rotation 0 means the bitmap is treated as already upright, with no rotation applied
            // before recognition.
            val image = InputImage.fromBitmap(bitmap, 0)
            client.process(image)
                .addOnSuccessListener { result ->
                    cont.resume(result.text)
                    // The client is closed only after resuming, so the recognized text has already
                    // been handed to the caller; the failure path does the same with the error.
                    client.close()
                }
                .addOnFailureListener { err ->
                    cont.resumeWithException(err)
                    client.close()
                }
        }

    /**
     * Matching is by prefix of the lowercased code, so region suffixes are ignored: "zh-TW"
     * becomes "zh-tw", starts with "zh", and gets the Chinese recognizer.
     */
    private fun optionsFor(languageCode: String): TextRecognizerOptionsInterface {
        val code = languageCode.lowercase()
        return when {
            code.startsWith("ja") -> JapaneseTextRecognizerOptions.Builder().build()
            code.startsWith("zh") -> ChineseTextRecognizerOptions.Builder().build()
            code.startsWith("ko") -> KoreanTextRecognizerOptions.Builder().build()
            // Hindi, Marathi and Nepali codes share the Devanagari model; any code matching none
            // of these prefixes falls to the Latin default.
            code.startsWith("hi") || code.startsWith("mr") || code.startsWith("ne") ->
                DevanagariTextRecognizerOptions.Builder().build()
            else -> TextRecognizerOptions.DEFAULT_OPTIONS  // Latin script default
        }
    }
}
