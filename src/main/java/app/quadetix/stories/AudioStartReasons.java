package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed audio_start reasons; duplicates throw through UniqueSet.
 */
abstract class AudioStartReasons
{
  static Set<String> of(String preferred, String fallback)
  {
    return UniqueSet.of(new String[] {preferred, fallback});
  }
}
