package app.quadetix.stories;

/** Formatted texts of the stories. */
public interface StoryTexts
{
  /**
   * The string of resId formatted with args.
   */
  String get(int resId, Object... args);
}
