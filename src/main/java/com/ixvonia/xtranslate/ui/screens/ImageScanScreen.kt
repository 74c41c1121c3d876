/*
 * Drives a screen that captures a camera preview image, runs text recognition on it in the
 * composition's coroutine scope, and passes the recognised text to the shared
 * TranslationViewModel. Control flows from the photo button to the camera permission request, then
 * to picture capture, then to runOcr, and finally to model.translateRecognizedText. Apart from the
 * captured bitmap and the OCR error, everything shown is read from the model's state flow. Those
 * two values are kept in remembered state, so they survive recomposition but are lost when the
 * screen leaves composition.
 */
package com.ixvonia.xtranslate.ui.screens

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.ixvonia.xtranslate.ocr.TextRecognizer
import com.ixvonia.xtranslate.ui.components.BusyIndicator
import com.ixvonia.xtranslate.ui.components.ErrorBanner
import com.ixvonia.xtranslate.ui.components.LanguageBar
import com.ixvonia.xtranslate.ui.components.TranscriptBlock
import com.ixvonia.xtranslate.viewmodel.TranslationViewModel
import kotlinx.coroutines.launch

/**
 * Camera -> OCR -> translate. Shows a LanguageBar (source->target), a camera
 * button whose photo is run through text recognition and translated, blocks
 * for the recognised and the translated text, and a Translate button.
 */
@Composable
fun ImageScanScreen(model: TranslationViewModel) {
    // Each new state emitted by the model recomposes the whole column, so the buttons, banner and
    // text blocks always reflect the latest values.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()

    var pickedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // Kept separate from state.error because recognition failures happen here and never reach the
    // model.
    var ocrError by remember { mutableStateOf<String?>(null) }

    fun runOcr(bitmap: Bitmap) {
        scope.launch {
            // The source language code is read when recognition starts, so changing languages
            // afterwards does not affect an image already being processed. If the failure has no
            // message, ocrError stays null and no banner appears.
            runCatching { TextRecognizer.recognize(bitmap, state.source.code) }
                .onSuccess { text -> model.translateRecognizedText(text, false) }
                .onFailure { ocrError = it.message }
        }
    }

    val captureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { bmp ->
        pickedBitmap = bmp
        // A cancelled capture returns null, which clears the preview and skips recognition.
        if (bmp != null) {
            runOcr(bmp)
        }
    }
    // Capture starts only after permission is granted. A refusal does nothing, so the screen stays
    // unchanged.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) captureLauncher.launch(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        LanguageBar(state.source, state.target, model::setSource, model::setTarget, model::swapLanguages)
        BusyIndicator(state.isBusy)
        // Single error banner: merges OCR errors with translation errors
        ErrorBanner(state.error ?: ocrError) {
            // Both error sources are cleared together, since the banner may be showing either one.
            model.clearError()
            ocrError = null
        }

        Button(
            onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Take Photo") }

        // Small preview of the captured frame
        pickedBitmap?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp))
        }

        // Both blocks take weight(1f), so they split the remaining height equally. Speaking is
        // off while busy.
        TranscriptBlock(
            "Detected", state.sourceText, state.source,
            onSpeak = { model.speak(state.sourceText, state.source, state.myVoice) },
            onClear = model::clearSourceText,
            modifier = Modifier.weight(1f),
            speakEnabled = !state.isBusy
        )
        // Speaks the translation with the other party's voice rather than the user's.
        TranscriptBlock(
            "Translation", state.translatedText, state.target,
            onSpeak = { model.speak(state.translatedText, state.target, state.theirVoice) },
            onClear = model::clearTranslatedText,
            modifier = Modifier.weight(1f),
            speakEnabled = !state.isBusy
        )

        // Stays disabled while a request is running or when the detected text is blank, for
        // example before any photo has been recognised.
        Button(
            onClick = { model.translateText(true) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.isBusy && state.sourceText.isNotBlank()
        ) { Text("Translate") }
    }
}
