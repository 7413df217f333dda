/*
 * Result of StoryEngine.plan: a kind taken by ordinal (0 KEEP, 1 POINT, 2 PATH), with point and
 * path arrays.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StoryPlan
{
  public final Kind mKind;
  public final double[] mPoint;
  public final double[] mPath;

  public enum Kind
  {
    KEEP,
    POINT,
    PATH
  }

  @Keep
  public StoryPlan(int kind, double[] point, double[] path)
  {
    this.mKind = Kind.values()[kind];
    this.mPoint = point;
    this.mPath = path;
  }
}
