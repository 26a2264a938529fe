package com.valnorel.mobile.util

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * Keeps a blurred screenshot of an activity's window, used as the category screen's background.
 * The blur is done in code: the window is drawn at 1/SCALE size, then box-blurred.
 */
object BlurUtil {

    private const val SCALE = 8
    private const val RADIUS = 3

    /** The last blurred screenshot; null if none could be taken. */
    var bitmap: Bitmap? = null
        private set

    fun takeScreenShot(activity: Activity) {
        bitmap = try {
            val view = activity.window.decorView
            if (view.width <= 0 || view.height <= 0) {
                null
            } else {
                val small = Bitmap.createBitmap(Math.max(1, view.width / SCALE), Math.max(1, view.height / SCALE), Bitmap.Config.ARGB_8888)
                val canvas = Canvas(small)
                canvas.scale(1f / SCALE, 1f / SCALE)
                view.draw(canvas)
                boxBlur(small, RADIUS)
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
    }

    /** A horizontal then a vertical box blur of the given radius, in place. */
    private fun boxBlur(bmp: Bitmap, radius: Int): Bitmap {
        val w = bmp.width
        val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        blurPass(pixels, tmp, w, h, radius, 1, w)
        blurPass(tmp, pixels, h, w, radius, w, 1)
        bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        return bmp
    }

    /**
     * Averages each pixel with its neighbours along one axis. len pixels per line, lines lines;
     * step moves along a line, lineStep to the next line.
     */
    private fun blurPass(src: IntArray, dst: IntArray, len: Int, lines: Int, r: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until len) {
                var a = 0
                var red = 0
                var g = 0
                var b = 0
                var n = 0
                for (k in Math.max(0, i - r)..Math.min(len - 1, i + r)) {
                    val c = src[base + k * step]
                    a += c ushr 24
                    red += (c shr 16) and 0xff
                    g += (c shr 8) and 0xff
                    b += c and 0xff
                    n++
                }
                dst[base + i * step] = ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
