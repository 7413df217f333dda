/*
 * Holds a time limit and the seconds used; secondsLeft clamps at zero, so a 600 limit with 650
 * used gives 0.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StoryAllowance
{
  public final boolean mLimited;
  public final double mLimitSeconds;
  public final double mUsedSeconds;

  public StoryAllowance(boolean isLimited, double limitSeconds, double usedSeconds)
  {
    mLimited = isLimited;
    mLimitSeconds = limitSeconds;
    mUsedSeconds = usedSeconds;
  }

  public double secondsLeft()
  {
    return Math.max(0, mLimitSeconds - mUsedSeconds);
  }
}
