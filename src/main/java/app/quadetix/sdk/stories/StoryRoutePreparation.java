/*
 * Counts of route places by preparation outcome, with limit and coverage flags, as
 * StoryEngine.preparation returns them; isComplete combines them into one readiness test.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StoryRoutePreparation
{
  public final int mPlaces;
  public final int mPrepared;
  public final int mInProgress;
  public final int mNotQueued;
  public final int mAudioMissing;
  public final int mFailed;
  public final boolean mLimitReached;
  public final boolean mFullCoverage;
  public final double mCoveredDistanceM;

  public StoryRoutePreparation(int places, int prepared, int inProgress,
                               int notQueued, int audioMissing, int failed,
                               boolean limitReached, boolean full,
                               double coveredMeters)
  {
    mPlaces = places;
    mPrepared = prepared;
    mInProgress = inProgress;
    mNotQueued = notQueued;
    mAudioMissing = audioMissing;
    mFailed = failed;
    mLimitReached = limitReached;
    mFullCoverage = full;
    mCoveredDistanceM = coveredMeters;
  }

  /**
   * True only with full coverage, at least one place, every place prepared and all other counters
   * zero: 5 of 5 prepared with one audio missing gives false, and 0 places gives false.
   */
  public boolean isComplete()
  {
    return mFullCoverage && mPlaces > 0 && mPrepared == mPlaces &&
           mInProgress == 0 && mNotQueued == 0 && mAudioMissing == 0 && mFailed == 0;
  }
}
