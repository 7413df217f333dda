package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed audio_error reasons; duplicates throw through UniqueSet.
 */
abstract class AudioErrorReasons
{
  static Set<String> of(String fallback, String second, String third, String fourth)
  {
    return UniqueSet.of(new String[] {fallback, second, third, fourth});
  }
}
