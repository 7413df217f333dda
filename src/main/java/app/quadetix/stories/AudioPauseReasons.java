package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed audio_pause reasons; duplicates throw through UniqueSet.
 */
abstract class AudioPauseReasons
{
  static Set<String> of(String preferred, String fallback, String nat, String second, String third, String fourth)
  {
    return UniqueSet.of(new String[] {preferred, fallback, nat, second, third, fourth});
  }
}
