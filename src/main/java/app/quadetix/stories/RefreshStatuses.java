package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed config status values; duplicates throw through UniqueSet.
 */
abstract class RefreshStatuses
{
  static Set<String> of(String preferred, String fallback, String nat)
  {
    return UniqueSet.of(new String[] {preferred, fallback, nat});
  }
}
