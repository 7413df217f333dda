/*
 * Holds stories and segments to keep, plus an error string, as
 * StoryEngine.takeRouteStoriesResponse returns them.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class RouteStoriesToKeep
{
  public final StoryToKeep[] mStories;
  public final StorySegment[] mSegments;
  public final String mError;

  public RouteStoriesToKeep(StoryToKeep[] stories, StorySegment[] segments, String error)
  {
    mStories = stories;
    mSegments = segments;
    mError = error;
  }
}
