/*
 * Resolves a theme attribute, following references, and returns the raw data of the resolved value
 * as a color int.
 */
package app.quadetix.util;

import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;

public final class ThemeUtils
{
  @ColorInt
  public static int getColor(Context context, @AttrRes int attr)
  {
    final TypedValue value = new TypedValue();
    // The boolean result is ignored, so an attribute missing from the theme is not reported.
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }
}
