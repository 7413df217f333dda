/*
 * Applies window insets as padding, so a view's content keeps clear of the status and navigation
 * bars and the display cutout on all four sides.
 */
package app.quadetix.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetUtils
{
  /** Pads the view by the system bars and the display cutout. */
  public static final class PaddingInsetsListener implements OnApplyWindowInsetsListener
  {
    public static PaddingInsetsListener allSides()
    {
      return new PaddingInsetsListener();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
    {
      final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    }
  }
}
