package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed audio_skip reasons; duplicates throw through UniqueSet.
 */
abstract class AudioSkipReasons
{
  static Set<String> of(String preferred, String fallback)
  {
    return UniqueSet.of(new String[] {preferred, fallback});
  }
}
