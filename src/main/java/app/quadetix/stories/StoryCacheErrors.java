/*
 * Throws an IOException with the message text followed by the target's string form.
 */
package app.quadetix.stories;

import java.io.IOException;

public final class StoryCacheErrors
{
  public static void fail(String message, Object target) throws IOException
  {
    throw new IOException(new StringBuilder(message).append(target).toString());
  }
}
