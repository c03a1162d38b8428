/* Stand-in for MapLibre's layers (see org/maplibre/android/MapLibre.kt): keeps their properties. */
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

open class PropertyValue<T>(@JvmField val name: String, @JvmField val value: T) {
  /**
   * Prints name=value, whereas MapLibre's PropertyValue prints name: value.
   */
  override fun toString() = "$name=${(value as? Array<*>)?.contentToString() ?: value}"
}

abstract class Layer(val id: String, val sourceId: String) {
  val properties = LinkedHashMap<String, Any?>()
  var filter: Expression? = null
    protected set

  fun setProperties(vararg values: PropertyValue<*>) {
    for (v in values) properties[v.name] = v.value
  }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
  fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
  fun withFilter(f: Expression) = apply { filter = f }
}

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId) {
  fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
  fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class FillExtrusionLayer(id: String, sourceId: String) : Layer(id, sourceId) {
  fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
  fun withProperties(vararg values: PropertyValue<*>) = apply { setProperties(*values) }
}

object Property {
  const val VISIBLE = "visible"
  const val NONE = "none"
  const val LINE_CAP_ROUND = "round"
  const val LINE_JOIN_ROUND = "round"
  const val PITCH_MAP = "map"
  const val ICON_ANCHOR_TOP = "top"
  const val ICON_ANCHOR_BOTTOM = "bottom"
  const val ICON_TRANSLATE_ANCHOR_VIEWPORT = "viewport"
}
