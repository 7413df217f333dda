package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed audio_resume reasons; duplicates throw through UniqueSet.
 */
abstract class AudioResumeReasons
{
  static Set<String> of(String preferred, String fallback, String nat, String second, String third)
  {
    return UniqueSet.of(new String[] {preferred, fallback, nat, second, third});
  }
}
