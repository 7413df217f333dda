/*
 * Describes a story as StoryEngine.shown and StorySelectedPlayer return it: title, source kind and
 * links, note and segment text, a speaking segment index and a generation time.
 */
package app.quadetix.sdk.stories;

import androidx.annotation.Keep;

@Keep
public final class ShownStory
{
  public final String mKey;
  public final String mTitle;
  public final SourceKind mSourceKind;
  public final Link[] mLinks;
  public final String[] mSourceNotes;
  public final String[] mSegments;
  public final int mSpeakingSegment;
  public final String mGeneratedAt;

  /**
   * Keep the constant order fixed, since the int constructor picks a constant by its position.
   */
  public enum SourceKind
  {
    NONE,
    WIKIPEDIA,
    MAP,
    WEB
  }

  @Keep
  public static final class Link
  {
    public final String mTitle;
    public final String mUrl;

    public Link(String title, String url)
    {
      mTitle = title;
      mUrl = url;
    }
  }

  /**
   * Maps an ordinal to SourceKind, for example 2 to MAP; a value outside 0 to 3 throws
   * ArrayIndexOutOfBoundsException before any field is set.
   */
  private ShownStory(String key, String title, int sourceKind, Link[] links,
                     String[] sourceNotes, String[] segments,
                     int speaking, String generatedAt)
  {
    this(key, title, SourceKind.values()[sourceKind], links, sourceNotes, segments, speaking, generatedAt);
  }

  public ShownStory(String key, String title, SourceKind sourceKind, Link[] links,
                    String[] sourceNotes, String[] segments,
                    int speaking, String generatedAt)
  {
    mKey = key;
    mTitle = title;
    mSourceKind = sourceKind;
    mLinks = links;
    mSourceNotes = sourceNotes;
    mSegments = segments;
    mSpeakingSegment = speaking;
    mGeneratedAt = generatedAt;
  }
}
