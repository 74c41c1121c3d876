// Stand-in for ML Kit's KoreanTextRecognizerOptions: tells the tesseract stand-in to read with its 'kor' language.
package com.google.mlkit.vision.text.korean

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class KoreanTextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    override val tesseractLanguage = "kor"

    class Builder {
        fun build() = KoreanTextRecognizerOptions()
    }
}
