/* Stand-in for MapLibre's PropertyFactory (see org/maplibre/android/MapLibre.kt): the called ones. */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/**
 * Each factory pairs a style-spec property name with its value in one PropertyValue. MapLibre's
 * factory builds layout values, such as visibility, line-cap and icon-image, apart from paint
 * values, and offers more overloads.
 */
object PropertyFactory {
  @JvmStatic fun circleBlur(v: Float) = PropertyValue("circle-blur", v)
  @JvmStatic fun circleColor(v: Expression) = PropertyValue("circle-color", v)
  @JvmStatic fun circleOpacity(v: Expression) = PropertyValue("circle-opacity", v)
  @JvmStatic fun circlePitchAlignment(v: String) = PropertyValue("circle-pitch-alignment", v)
  @JvmStatic fun circleRadius(v: Float) = PropertyValue("circle-radius", v)
  @JvmStatic fun fillColor(v: Expression) = PropertyValue("fill-color", v)
  @JvmStatic fun fillOpacity(v: Expression) = PropertyValue("fill-opacity", v)
  @JvmStatic fun fillExtrusionBase(v: Expression) = PropertyValue("fill-extrusion-base", v)
  @JvmStatic fun fillExtrusionColor(v: Expression) = PropertyValue("fill-extrusion-color", v)
  @JvmStatic fun fillExtrusionHeight(v: Expression) = PropertyValue("fill-extrusion-height", v)
  @JvmStatic fun fillExtrusionOpacity(v: Float) = PropertyValue("fill-extrusion-opacity", v)
  @JvmStatic fun iconAllowOverlap(v: Boolean) = PropertyValue("icon-allow-overlap", v)
  @JvmStatic fun iconAnchor(v: String) = PropertyValue("icon-anchor", v)
  @JvmStatic fun iconIgnorePlacement(v: Boolean) = PropertyValue("icon-ignore-placement", v)
  @JvmStatic fun iconImage(v: Expression) = PropertyValue("icon-image", v)
  @JvmStatic fun iconTranslate(v: Array<Float>) = PropertyValue("icon-translate", v)
  @JvmStatic fun iconTranslateAnchor(v: String) = PropertyValue("icon-translate-anchor", v)
  @JvmStatic fun lineBlur(v: Float) = PropertyValue("line-blur", v)
  @JvmStatic fun lineCap(v: String) = PropertyValue("line-cap", v)
  @JvmStatic fun lineColor(v: String) = PropertyValue("line-color", v)
  @JvmStatic fun lineJoin(v: String) = PropertyValue("line-join", v)
  @JvmStatic fun lineOpacity(v: Float) = PropertyValue("line-opacity", v)
  @JvmStatic fun lineWidth(v: Float) = PropertyValue("line-width", v)
  @JvmStatic fun visibility(v: String) = PropertyValue("visibility", v)
}
