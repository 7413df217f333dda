/*
 * Snapshot of a selected place from StoryEngine.selectedPlayer, with places, story, player state
 * and a polling flag; playSelected, chooseSelectedLevel, playSelectedFragment and skipSelected
 * pass its token and revision back.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StorySelectedPlayer
{
  public final long mToken;
  public final long mRevision;
  public final int mDepth;
  public final StoryPlace[] mPlaces;
  public final ShownStory mStory;
  public final StoryPlayerState mPlayer;
  public final boolean mNeedsPolling;

  public StorySelectedPlayer(long token, long revision, int depth,
                             StoryPlace[] places, ShownStory story,
                             StoryPlayerState player, boolean needsPolling)
  {
    mToken = token;
    mRevision = revision;
    mDepth = depth;
    mPlaces = places;
    mStory = story;
    mPlayer = player;
    mNeedsPolling = needsPolling;
  }
}
