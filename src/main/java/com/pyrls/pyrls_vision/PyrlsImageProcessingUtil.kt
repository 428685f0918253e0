package com.pyrls.pyrls_vision

object PyrlsImageProcessingUtil {
    init {
        System.loadLibrary("pyrls_vision")
    }

    /**
     * Each ARGB pixel becomes three floats, R, G and B, each value / 255; out holds 3 per pixel.
     */
    external fun nativeNormalizePixelsToFloatArray(pixels: IntArray, out: FloatArray)
}
