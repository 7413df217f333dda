/*
 * Builds an unmodifiable set of six distinct, non-null strings; StoryDiagnostics uses it for
 * audio_pause reasons.
 */
package app.quadetix.stories;

import java.util.Set;

abstract class AudioPauseReasons
{
  static Set<String> of(String first, String second, String third, String fourth, String fifth, String sixth)
  {
    return UniqueSet.of(new String[] {first, second, third, fourth, fifth, sixth});
  }
}
