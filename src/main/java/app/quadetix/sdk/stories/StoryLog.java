/*
 * Writes story messages to the Android log under one shared tag, at info, warning or error level.
 */
package app.quadetix.sdk.stories;

import android.util.Log;

/** The log of the stories. */
public final class StoryLog
{
  private static final String TAG = "Stories";

  public static void log(String message)
  {
    Log.i(TAG, message);
  }

  public static void warning(String message)
  {
    Log.w(TAG, message);
  }

  public static void error(String message)
  {
    Log.e(TAG, message);
  }
}
