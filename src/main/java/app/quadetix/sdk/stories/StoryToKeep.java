package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

/**
 * One ready story for StoryCache to keep: mJson is the story's place object from the server.
 */
@Keep
public final class StoryToKeep
{
  public final String mStoryKey;
  public final String mGeneratedAt;
  public final String mPlaceIdentity;
  public final byte[] mJson;

  public StoryToKeep(String storyKey, String generatedAt, String placeIdentity, byte[] json)
  {
    mStoryKey = storyKey;
    mGeneratedAt = generatedAt;
    mPlaceIdentity = placeIdentity;
    mJson = json;
  }
}
