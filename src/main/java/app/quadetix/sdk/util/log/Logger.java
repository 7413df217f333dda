/*
 * Thin static wrappers over Android's Log, letting callers pass their own tag and an optional
 * throwable.
 */
package app.quadetix.sdk.util.log;

import android.util.Log;

public final class Logger
{
  public static void w(String tag, String message)
  {
    Log.w(tag, message);
  }

  public static void w(String tag, String message, Throwable throwable)
  {
    Log.w(tag, message, throwable);
  }

  public static void e(String tag, String message, Throwable throwable)
  {
    Log.e(tag, message, throwable);
  }
}
