// Stand-in for ML Kit's DevanagariTextRecognizerOptions: tells the tesseract stand-in to read with its 'hin' language.
package com.google.mlkit.vision.text.devanagari

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class DevanagariTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "hin"

    class Builder {
        fun build() = DevanagariTextRecognizerOptions()
    }
}
