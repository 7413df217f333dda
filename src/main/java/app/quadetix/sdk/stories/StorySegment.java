/*
 * Identifies one segment of a story by key, generation time and index, with an audio path and
 * playback token; StoryEngine passes it to its segment and move calls.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class StorySegment
{
  public final long mPlaybackToken;
  public final String mStoryKey;
  public final String mGeneratedAt;
  public final int mIndex;
  public final String mAudioPath;

  /**
   * Leaves the playback token at 0.
   */
  public StorySegment(String storyKey, String generatedAt, int index, String audioPath)
  {
    this(storyKey, generatedAt, index, audioPath, 0);
  }

  public StorySegment(String storyKey, String generatedAt, int index, String audioPath, long playbackToken)
  {
    mPlaybackToken = playbackToken;
    mStoryKey = storyKey;
    mGeneratedAt = generatedAt;
    mIndex = index;
    mAudioPath = audioPath;
  }
}
