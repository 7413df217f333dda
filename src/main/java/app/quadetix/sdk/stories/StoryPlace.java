/*
 * Carries one place's story state, with counts, flags and optional distance and duration;
 * StoryEngine.places returns an array of these and StorySelectedPlayer holds one.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StoryPlace
{
  public final String mName;
  public final String mStoryKey;
  public final Status mStatus;
  public final String mError;
  public final int mTold;
  public final int mSegmentCount;
  public final boolean mHasStory;
  public final boolean mIsShown;
  public final String mPlaceIdentity;
  public final boolean mIsCurrent;
  public final boolean mIsPassed;
  /**
   * Boxed, so these can be null; unboxing a null throws NullPointerException.
   */
  public final Double mDistanceMeters;
  public final Double mDurationSeconds;
  public final boolean mDurationIsEstimated;

  public StoryPlace(String name, String storyKey, Status status, String error,
                    int told, int segmentCount, boolean hasStory, boolean isShown,
                    String placeIdentity, boolean isCurrent, boolean isPassed,
                    Double distanceMeters, Double durationSeconds,
                    boolean durationIsEstimated)
  {
    mName = name;
    mStoryKey = storyKey;
    mStatus = status;
    mError = error;
    mTold = told;
    mSegmentCount = segmentCount;
    mHasStory = hasStory;
    mIsShown = isShown;
    mPlaceIdentity = placeIdentity;
    mIsCurrent = isCurrent;
    mIsPassed = isPassed;
    mDistanceMeters = distanceMeters;
    mDurationSeconds = durationSeconds;
    mDurationIsEstimated = durationIsEstimated;
  }

  /**
   * Keep the order fixed, since the int constructor indexes values() and reordering changes which
   * status an int maps to.
   */
  public enum Status
  {
    ASKING,
    QUEUED,
    RUNNING,
    READY,
    EMPTY,
    FAILED,
    NOT_KEPT
  }

  /**
   * Maps an ordinal to Status, for example 3 to READY and 6 to NOT_KEPT; a value outside 0 to 6
   * throws ArrayIndexOutOfBoundsException.
   */
  private StoryPlace(String name, String storyKey, int status,
                     String error, int told, int segmentCount,
                     boolean hasStory, boolean isShown, String placeIdentity,
                     boolean isCurrent, boolean isPassed, Double distanceMeters,
                     Double durationSeconds, boolean durationIsEstimated)
  {
    this(name, storyKey, Status.values()[status], error, told, segmentCount,
         hasStory, isShown, placeIdentity, isCurrent, isPassed, distanceMeters,
         durationSeconds, durationIsEstimated);
  }
}
