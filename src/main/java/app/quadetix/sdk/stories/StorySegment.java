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
   * Without a token, mPlaybackToken is 0.
   */
  public StorySegment(String location, String generatedAt, int index, String audioPath)
  {
    this(location, generatedAt, index, audioPath, 0);
  }

  public StorySegment(String location, String generatedAt, int index, String audioPath, long playbackToken)
  {
    mPlaybackToken = playbackToken;
    // The location argument is stored as the story key.
    mStoryKey = location;
    mGeneratedAt = generatedAt;
    mIndex = index;
    mAudioPath = audioPath;
  }
}
