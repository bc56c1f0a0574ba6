/*
 * Copies the named asset into the cache directory, opens the copy read-only with PdfRenderer, and
 * renders each page into its own bitmap. Each bitmap goes into pdf_pages as an ImageView, in page
 * order. All of this runs on the main thread while the view is created. withAsset stores the asset
 * name in the arguments and returns the fragment it was given, with that fragment's own type.
 */
package com.evviren.nyarchives.ui.view

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.evviren.nyarchives.R

import java.io.File

/**
 * Shows a PDF that ships in the app's assets, its name in the arguments, one page under the other
 * at the screen's width.
 */
open class PdfViewerFragment : Fragment() {

    companion object {
        const val AssetKey = "pdfAsset"

        /** The fragment, given the asset to show. */
        fun <T : PdfViewerFragment> withAsset(fragment: T, assetName: String): T = fragment.apply {
            arguments = Bundle().apply { putString(AssetKey, assetName) }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.pdf_viewer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments or no asset name, nothing is shown.
        val name = arguments?.getString(AssetKey) ?: return
        // PdfRenderer reads from a seekable file, which a compressed asset is not.
        val file = File(requireContext().cacheDir, name)
        // Each time the view is created, this copy replaces any cached file with the same name.
        requireContext().assets.open(name).use { input -> file.outputStream().use { input.copyTo(it) } }
        val pages = view.findViewById<LinearLayout>(R.id.pdf_pages)
        val width = resources.displayMetrics.widthPixels
        // use closes the renderer, and each page before the next one opens; PdfRenderer allows
        // only one open page at a time.
        PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            for (index in 0 until renderer.pageCount) {
                renderer.openPage(index).use { page ->
                    val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                    // PdfRenderer draws onto the bitmap as it is, so without this, parts of the
                    // page with no background would stay transparent.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    pages.addView(ImageView(context).apply {
                        // Lets the view's height follow the bitmap's ratio when the image is
                        // scaled to fit.
                        adjustViewBounds = true
                        setImageBitmap(bitmap)
                    })
                }
            }
        }
    }
}
