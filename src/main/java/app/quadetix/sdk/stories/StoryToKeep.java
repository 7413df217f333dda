/*
 * Holds one ready story for the cache: its key, generation time, place identity and raw JSON
 * bytes, all fixed at construction.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

/**
 * A ready story that the cache keeps: mJson holds the story's JSON bytes as the server sent them.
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
    // The array is stored as passed, so later writes to it by the caller show through here.
    mJson = json;
  }
}
