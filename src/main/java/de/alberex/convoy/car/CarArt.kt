package de.alberex.convoy.car

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import kotlin.math.ceil
import kotlin.math.min

/**
 * Bitmap builder for Android Auto: map pins with an MDI glyph and name labels. Sizes are given
 * in dp (scale = densityDpi/160).
 */
class CarArt(private val densityDpi: Int, private val iconFont: Typeface = Typeface.DEFAULT) {
  /**
   * Example: 480 dpi gives scale 3.0, so dp(13f) is 39 px.
   */
  private val scale: Float = densityDpi / 160f
  private fun dp(v: Float): Float = v * scale

  /**
   * Tagging the bitmap with the device density keeps it from being rescaled when drawn.
   */
  private fun bitmap(w: Int, h: Int): Bitmap =
      Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { density = densityDpi }

  /**
   * Rounded pill with the given background and border, the name truncated when too wide; [faded]
   * makes the background semi-transparent.
   */
  fun label(
      name: String,
      border: Int,
      background: Int,
      textColor: Int,
      radiusDp: Float,
      face: Typeface,
      faded: Boolean,
  ): Bitmap {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = textColor
    paint.textSize = dp(13f)
    paint.typeface = face
    val padH = dp(8f)
    val height = dp(22f)
    val maxTextW = dp(124f)
    var text = name
    // A name wider than 124 dp is cut to its first 14 characters plus an ellipsis.
    if (paint.measureText(text) > maxTextW) text = text.take(14) + "…"
    val textW = paint.measureText(text)
    val w = ceil(textW + padH * 2f).toInt()
    val h = ceil(height).toInt()
    // The extra 2 px leave a 1 px inset on every side, so the 1 dp border stroke is not clipped at
    // the edges.
    val bmp = bitmap(w + 2, h + 2)
    val canvas = Canvas(bmp)
    val pillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val rect = RectF(1f, 1f, w + 1f, height + 1f)
    // The radius is capped at half the height, so the ends are at most full semicircles.
    val r = min(dp(radiusDp), height / 2f)
    pillPaint.color = background
    // Alpha is set after color because assigning color overwrites alpha. 190 is about 75 %
    // opacity.
    pillPaint.alpha = if (faded) 190 else 255
    canvas.drawRoundRect(rect, r, r, pillPaint)
    pillPaint.style = Paint.Style.STROKE
    pillPaint.strokeWidth = dp(1f)
    pillPaint.color = border
    canvas.drawRoundRect(rect, r, r, pillPaint)
    // Ascent is negative, so subtracting half of ascent plus descent centers the glyphs vertically
    // in the pill.
    val textY = 1f + height / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
    canvas.drawText(text, padH + 1f, textY, paint)
    return bmp
  }

  /**
   * Map pin: a shadowed marker head with a white MDI glyph and a tail below it. [racing] draws
   * a rounded square, otherwise a round head.
   */
  fun pin(color: Int, icon: String, racing: Boolean = true): Bitmap {
    val head = dp(40f) // marker head diameter
    val tip = dp(10f) // drop below the head
    val margin = dp(4f) // shadow room
    // Example at 160 dpi: w = 44 and h = 54 px.
    val w = ceil(head + margin).toInt()
    val h = ceil(head + tip + margin).toInt()
    val bmp = bitmap(w, h)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val left = dp(2f)
    val top = dp(2f)

    // The shadow is drawn first, 1.5 dp lower and blurred, so the head covers all but its lower
    // edge.
    paint.color = Color.argb(110, 0, 0, 0)
    paint.maskFilter = BlurMaskFilter(dp(2f), BlurMaskFilter.Blur.NORMAL)
    canvas.drawRoundRect(
        RectF(left, top + dp(1.5f), left + head, top + head + dp(1.5f)),
        if (racing) dp(4f) else dp(20f),
        if (racing) dp(4f) else dp(20f),
        paint,
    )
    // The blur is cleared so the head, tail and glyph stay sharp.
    paint.maskFilter = null

    paint.color = color
    canvas.drawRoundRect(RectF(left, top, left + head, top + head),
        if (racing) dp(4f) else dp(20f), if (racing) dp(4f) else dp(20f), paint)

    // Because the margin is twice left, w/2 equals left + head/2 (22 dp), the center of the head.
    val cx = w / 2f
    // tail
    canvas.drawRect(RectF(cx - dp(2f), top + head - dp(1f), cx + dp(2f), top + head + tip), paint)

    paint.color = Color.WHITE
    paint.textSize = dp(22f)
    paint.typeface = iconFont
    paint.textAlign = Paint.Align.CENTER
    val baseline = top + head / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
    canvas.drawText(Mdi.glyph(icon), cx, baseline, paint)
    return bmp
  }

  companion object {
    /** Parses a color string, falling back to blue when it is invalid. */
    fun parse(hex: String): Int =
        try { Color.parseColor(hex) } catch (_: Exception) { Color.parseColor("#3B82F6") }

    /** Scales each channel of `color` by `f` (darkens for f < 1). */
    fun shade(color: Int, f: Float): Int {
      // Each channel is clamped to 0..255, so f > 1 saturates. The result is always opaque because
      // Color.rgb drops the input alpha.
      val r = (Color.red(color) * f).coerceIn(0f, 255f).toInt()
      val g = (Color.green(color) * f).coerceIn(0f, 255f).toInt()
      val b = (Color.blue(color) * f).coerceIn(0f, 255f).toInt()
      return Color.rgb(r, g, b)
    }
  }
}
