/* Stand-in for MapLibre's Expression (see org/maplibre/android/MapLibre.kt): keeps the expression as
 * its style-spec array, e.g. ["get", "color"]. */
package org.maplibre.android.style.expressions;

import java.util.Arrays;

/**
 * Keeps operator and operands as given; toString prints strings unquoted, unlike MapLibre's
 * JSON-style output.
 */
public class Expression {
  private final Object[] parts;

  private Expression(Object... parts) {
    this.parts = parts;
  }

  public static Expression get(String key) {
    return new Expression("get", key);
  }

  public static Expression eq(Expression a, String b) {
    return new Expression("==", a, b);
  }

  public static Expression literal(Object value) {
    return new Expression("literal", value);
  }

  public static Expression product(Expression... factors) {
    return new Expression("*", (Object[]) factors);
  }

  public static Expression switchCase(Expression... input) {
    return new Expression("case", (Object[]) input);
  }

  @Override
  public String toString() {
    return Arrays.deepToString(parts);
  }
}
