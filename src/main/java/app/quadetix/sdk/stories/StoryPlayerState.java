/*
 * Snapshot of the cursor segment and which of four moves are available; StoryEngine.player returns
 * it and StorySelectedPlayer embeds one.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StoryPlayerState
{
  public final StorySegment mCursor;
  public final boolean mCanMoveUp;
  public final boolean mCanMoveDown;
  public final boolean mCanMovePrevious;
  public final boolean mCanMoveNext;

  public StoryPlayerState(StorySegment cursor, boolean canMoveUp,
                          boolean canMoveDown, boolean canMovePrevious,
                          boolean canMoveNext)
  {
    mCursor = cursor;
    mCanMoveUp = canMoveUp;
    mCanMoveDown = canMoveDown;
    mCanMovePrevious = canMovePrevious;
    mCanMoveNext = canMoveNext;
  }
}
