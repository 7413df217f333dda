/*
 * Holds the two tokens and body of a selected-place lookup; takeSelectedLookupResponse passes both
 * tokens back to the engine.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StorySelectedLookup
{
  public final long mSelectionToken;
  public final long mRequestToken;
  public final byte[] mBody;

  public StorySelectedLookup(long selectionToken, long requestToken, byte[] body)
  {
    mSelectionToken = selectionToken;
    mRequestToken = requestToken;
    mBody = body;
  }
}
