/*
 * Renders parsed markdown text as one StaticLayout drawn at the view's top-left corner. parse()
 * runs ContentfulParser on the given text and stores the resulting Spannable on the UI thread. The
 * markdown setter then requests layout, so onMeasure calls layout() with the chosen width.
 * layout() passes that width to image, iframe and rule spans and builds the StaticLayout whose
 * height becomes the measured height. draw() only paints that cached layout, so nothing shows
 * until a measure pass has run after the text arrives.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.evviren.nyarchives.R
import com.evviren.nyarchives.data.contrarian.style.ComponentStyle
import com.evviren.nyarchives.data.contrarian.style.ParagraphStyle
import com.evviren.nyarchives.extensions.scale
import com.evviren.nyarchives.textParser.ContentfulParser
import com.evviren.nyarchives.textParser.MarkdownStyleChooser
import com.evviren.nyarchives.textParser.span.AssetImageSpan
import com.evviren.nyarchives.textParser.span.HorizontalRuleSpan
import com.evviren.nyarchives.textParser.span.IFrameSpan

import java.lang.ref.WeakReference

import kotlin.math.min

import nl.komponents.kovenant.CancelException
import nl.komponents.kovenant.Deferred
import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class MarkdownView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  var markdownStyleChooser = MarkdownStyleChooser()

  /**
   * Any assignment, null included, triggers a new measure pass, which is how parse results reach
   * the screen.
   */
  private var markdown: Spannable? = null
    set(value) {
      field = value
      requestLayout()
    }

  var componentStyle: ComponentStyle

  private val textPaint = TextPaint().apply { flags = Paint.ANTI_ALIAS_FLAG }

  var decodePrommise: Promise<Spannable, Exception>? = null

  init {
    // The default style uses a centered ParagraphStyle and the bundled typewriter font; the !!
    // makes construction throw if getFont returns null.
    componentStyle = ComponentStyle(ParagraphStyle(14, Layout.Alignment.ALIGN_CENTER),
      ResourcesCompat.getFont(context, R.font.bohemiantypewritter_regular)!!, 14, false, false)
  }

  private var staticLayout: StaticLayout? = null
  private var currentParser: WeakReference<ContentfulParser>? = null

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val widthMode = MeasureSpec.getMode(widthMeasureSpec)
    val heightMode = MeasureSpec.getMode(heightMeasureSpec)
    val widthSize = MeasureSpec.getSize(widthMeasureSpec)
    val heightSize = MeasureSpec.getSize(heightMeasureSpec)

    // Falls back to a width of 100 when the width isn't given exactly
    val specifiedWidth: Int = when (widthMode) {
      MeasureSpec.EXACTLY -> widthSize
      MeasureSpec.AT_MOST -> min(100, widthSize)
      MeasureSpec.UNSPECIFIED -> 100
      else -> 100
    }

    // This runs even for an EXACTLY height, because layout() also rebuilds the cached StaticLayout
    // that draw() paints.
    val layoutHeight = layout(specifiedWidth)

    val specifiedHeight: Int = when (heightMode) {
      MeasureSpec.EXACTLY -> heightSize
      // E.g. text 900 px tall under an AT_MOST limit of 600 is measured 600 tall, while the layout
      // keeps all 900 px of text.
      MeasureSpec.AT_MOST -> min(layoutHeight, heightSize)
      MeasureSpec.UNSPECIFIED -> layoutHeight
      else -> layoutHeight
    }

    setMeasuredDimension(specifiedWidth, specifiedHeight)
  }

  fun layout(width: Int): Int {
    // Cleared first, so with no markdown draw() paints nothing and the method returns 0.
    staticLayout = null
    return markdown?.let { markdown ->
      val spannable = markdown.scale(1f) as Spannable
      // Width-dependent spans get the new width before the layout is built, so their updated state
      // is in place when lines are measured.
      spannable.getSpans(0, spannable.length, Any::class.java).forEach {
        when (it) {
          is AssetImageSpan -> it.updateImageWidth(width, 0, WeakReference(this))
          is IFrameSpan -> it.updateForWidth(width)
          is HorizontalRuleSpan -> it.updateForWidth(width, 1f)
        }
      }

      spannable?.let {
        // justify is false here, so text in this view is never inter-word justified.
        staticLayout = createStaticLayout(spannable, width, 0, spannable.length, false)
        staticLayout?.height
      }
    } ?: 0
  }

  private fun createStaticLayout(
    text: CharSequence,
    width: Int,
    start: Int,
    end: Int,
    justify: Boolean = true
  ): StaticLayout {
    var layout: StaticLayout? = null
    // API 26+ uses the builder for high-quality line breaking; older versions use the constructor
    // with line spacing multiplier 1, no extra spacing and no font padding.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      layout = StaticLayout.Builder.obtain(text, start, end, textPaint, width).apply {
        setBreakStrategy(LineBreaker.BREAK_STRATEGY_HIGH_QUALITY)
        setJustificationMode(if (justify) LineBreaker.JUSTIFICATION_MODE_INTER_WORD else LineBreaker.JUSTIFICATION_MODE_NONE)
        setAlignment(Layout.Alignment.ALIGN_NORMAL)
        setIncludePad(false)
      }.build()
    } else {
      layout = StaticLayout(
        text, start, end, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false
      )
    }

    return layout!!
  }

  override fun draw(canvas: Canvas?) {
    super.draw(canvas)

    canvas?.let {
      val saveCount = it.save()
      it.translate(0f, 0f)

      staticLayout?.draw(it)

      it.restoreToCount(saveCount)
    }
  }

  fun cancel() {
    decodePrommise?.let {
      // Cancels any pending decode promise and the tracked parser, then forgets both, so a
      // repeated cancel() does nothing.
      Kovenant.cancel(it, CancelException())
    }
    decodePrommise = null
    currentParser?.get()?.cancel()
    currentParser = null
  }

  fun parse(text: String) {
    val promise: Promise<Spannable, Exception> = doParse(text)

    // successUi runs the assignment on the Android main thread, so the setter's requestLayout()
    // happens there.
    val updated = promise.successUi { spannable ->
      markdown = spannable
    }

    // Failures are only printed to standard output; the markdown already shown stays in place.
    updated.failUi { error ->
      print(error)
    }
  }

  fun doParse(text: String): Promise<Spannable, Exception> {
    // The lambda is the cancel callback: cancelling this deferred cancels whatever parser
    // currentParser still refers to.
    val deferred: Deferred<Spannable, Exception> = deferred {
      currentParser?.get()?.cancel()
    }

    val parser = ContentfulParser(text, componentStyle, markdownStyleChooser)
    // decode() runs synchronously on the calling thread, so the returned promise is already
    // resolved or rejected when the caller gets it.
    try {
      deferred.resolve(parser.decode())
    } catch (ex: Exception) {
      deferred.reject(ex)
    }
    return deferred.promise
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The setter also requests layout, so the view then measures to zero height for AT_MOST or
    // UNSPECIFIED until parse() is called again.
    markdown = null
    staticLayout = null
  }
}
