// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), whose real class needs ML Kit's
// runtime, which can't start under Robolectric. It only holds the upright bitmap for the recognizer.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        /** [rotationDegrees] turns the bitmap upright, clockwise. */
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = InputImage(
            if (rotationDegrees == 0) bitmap
            else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(rotationDegrees.toFloat()) }, true)
        )
    }
}
