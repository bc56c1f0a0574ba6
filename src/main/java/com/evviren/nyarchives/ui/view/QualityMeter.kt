/*
 * Shows an audio bitrate as a formatted number and as a needle image rotated to a matching angle
 * on a gauge. setQuality() formats the bitrate, turns it into degrees with
 * qualityToDegreeFromNeutral(), and animates the needle from the last angle reached to the new
 * one. startAngle, endAngle, previousBitRate and isViewAnimating carry state between calls. The
 * animation listener hands each end angle over as the next start angle.
 */
package com.evviren.nyarchives.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.evviren.nyarchives.R

import java.text.DecimalFormat

class QualityMeter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
  ConstraintLayout(context, attrs, defStyleAttr) {

  private var startAngle = 0f
  private var endAngle = -43f
  private var previousBitRate = 0f
  private var isViewAnimating = false

  private var needleImage: ImageView?
  private var numberText: TextView?
  private val formatter = DecimalFormat("#,###,###")

  private var audioQuality: Int = -1

  private var angleFrom800ToBeginning = -43f
  private val angleFrom800To3k = 14.5f
  private val angleFrom800To6k = 29f
  private val angleFrom800To7k = 43.5f

  /**
   * Bitrate breakpoints that split the gauge into its linear segments.
   */
  private enum class QualityMeterUpperBound(val quality: Int) {
    KB_800(800),
    KB_3000(3000),
    KB_6000(6000),
    KB_7000(7000);
  }

  init {
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    inflater.inflate(R.layout.meter_layout, this, true)

    needleImage = findViewById(R.id.meter_needle)
    numberText = findViewById(R.id.meter_number)

  }

  fun setQuality(quality: Int, bitrate: Float?, animated: Boolean = true) {
    if (quality == audioQuality) return

    // Calls that arrive while the needle is still moving are dropped, not queued, so the gauge can
    // lag behind the newest value.
    if (isViewAnimating) return

    numberText?.text = formatter.format(bitrate?.toInt())

    // The angle is computed before previousBitRate is overwritten, because the mapping for
    // bitrates up to 800 checks the previous bitrate.
    endAngle = bitrate?.let { qualityToDegreeFromNeutral(it.toInt()) }!!
    previousBitRate = bitrate

    // The pivot is the needle's horizontal centre at its bottom edge, so it swings around its
    // base.
    val rotate = RotateAnimation(
      startAngle, endAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
      1f
    )

    rotate.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationRepeat(p0: Animation?) {
      }

      override fun onAnimationEnd(p0: Animation?) {
        isViewAnimating = false
        // The next call starts from here; fillAfter keeps the rotated pose on screen until then.
        startAngle = endAngle
      }

      override fun onAnimationStart(p0: Animation?) {
      }

    })

    val duration: Long = when (animated) {
      true -> 500
      // Non-animated updates still run through the same listener with zero duration, so the busy
      // flag and start angle update the same way.
      false -> 0
    }

    rotate.duration = duration
    rotate.fillAfter = true
    rotate.isFillEnabled = true
    isViewAnimating = true
    needleImage?.startAnimation(rotate)
  }

  /**
   * Negative values because we're going counter clock wise from neutral 0
   */
  fun qualityToDegreeFromNeutral(quality: Int): Float {
    // Linear scale change. (800, 0), i.e. the starting point is always zero.
    if (quality <= QualityMeterUpperBound.KB_800.quality) {
      // Previous bitrate between 800 and 6000KB
      if (previousBitRate > QualityMeterUpperBound.KB_800.quality && previousBitRate < QualityMeterUpperBound.KB_6000.quality) {
        // E.g. 400 gives (800 - 400) / 800 * -43 = -21.5, 0 gives -43 and 800 gives 0; the else
        // branch computes the same values.
        return (QualityMeterUpperBound.KB_800.quality.toFloat() - quality) / 800f * angleFrom800ToBeginning
      }
      // Previous bitrate at or below 800KB, or from 6000KB up
      else {
        return (1 - quality / 800f) * angleFrom800ToBeginning
      }
    } else if (quality < QualityMeterUpperBound.KB_3000.quality) {
      // Linear scale change. (0, 0) (3000, 14.5)
      return ((quality / 3000f) * angleFrom800To3k)
    } else if (quality >= QualityMeterUpperBound.KB_6000.quality) {
      // Linear scale change. (6000, 29) (7000, 43.5)
      // 43.5f and 29f 14.5 is the angle in degrees between the points
      return if (quality < QualityMeterUpperBound.KB_7000.quality) {
        // Above 800 the angle turns clockwise: 1500 maps to 1500 / 3000 * 14.5 = 7.25, 4500 to
        // 4500 / 6000 * 29 = 21.75, and here 6500 to 29 + 500 * 14.5 / 1000 = 36.25.
        angleFrom800To6k + (quality - QualityMeterUpperBound.KB_6000.quality) * 14.5f / 1000.toFloat()
      } else if (quality >= QualityMeterUpperBound.KB_7000.quality) {
        // From 7000 up the needle stays at 43.5, the end of the scale.
        angleFrom800To7k
      } else {
        -1f
      }
    } else {
      // Linear scale change. (3000, 14.5) (6000, 29)
      return ((quality / 6000f) * angleFrom800To6k)
    }
  }
}
