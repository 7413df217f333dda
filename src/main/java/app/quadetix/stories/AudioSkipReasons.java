/*
 * Builds an unmodifiable set of two distinct, non-null strings through UniqueSet.
 */
package app.quadetix.stories;

import java.util.Set;

abstract class AudioSkipReasons
{
  static Set<String> of(String first, String second)
  {
    return UniqueSet.of(new String[] {first, second});
  }
}
