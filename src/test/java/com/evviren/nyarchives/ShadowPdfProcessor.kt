/*
 * Stand-in for Android's PDF engine (pdfium behind android.graphics.pdf.PdfProcessor), which
 * Robolectric does not have: it finds the document's pages by their MediaBox sizes and draws each
 * page blank (white). Set for every test and for AppRun in robolectric.properties.
 */
package com.evviren.nyarchives

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor

import java.io.FileInputStream

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    private var sizes = listOf<Pair<Int, Int>>()

    @Implementation
    protected fun __constructor__() {
    }

    @Implementation
    protected fun create(input: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        sizes = Regex("""/MediaBox\s*\[\s*\S+\s+\S+\s+([\d.]+)\s+([\d.]+)""").findAll(text)
            .map { it.groupValues[1].toFloat().toInt() to it.groupValues[2].toFloat().toInt() }.toList()
    }

    @Implementation
    protected fun getNumPages() = sizes.size

    @Implementation
    protected fun getPageWidth(index: Int) = sizes[index].first

    @Implementation
    protected fun getPageHeight(index: Int) = sizes[index].second

    @Implementation
    protected fun renderPage(index: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) {
        bitmap.eraseColor(Color.WHITE)
    }

    @Implementation
    protected fun retainPage(index: Int) {
    }

    @Implementation
    protected fun releasePage(index: Int) {
    }

    @Implementation
    protected fun ensurePdfDestroyed() {
    }
}
