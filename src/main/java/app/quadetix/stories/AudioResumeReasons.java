/*
 * Builds an unmodifiable set of five distinct, non-null strings; StoryDiagnostics uses it for
 * audio_resume reasons.
 */
package app.quadetix.stories;

import java.util.Set;

abstract class AudioResumeReasons
{
  static Set<String> of(String first, String second, String third, String fourth, String fifth)
  {
    return UniqueSet.of(new String[] {first, second, third, fourth, fifth});
  }
}
