/*
 * Builds an unmodifiable set of three distinct, non-null strings through UniqueSet.
 */
package app.quadetix.stories;

import java.util.Set;

abstract class RefreshStatuses
{
  static Set<String> of(String first, String second, String third)
  {
    return UniqueSet.of(new String[] {first, second, third});
  }
}
