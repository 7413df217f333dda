/*
 * Builds an unmodifiable set of four distinct, non-null strings through UniqueSet.
 */
package app.quadetix.stories;

import java.util.Set;

abstract class FetchCancelReasons
{
  static Set<String> of(String first, String second, String third, String fourth)
  {
    return UniqueSet.of(new String[] {first, second, third, fourth});
  }
}
