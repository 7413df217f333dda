package app.quadetix.stories;

import java.util.Set;

/**
 * Allowed fetch_cancel reasons; duplicates throw through UniqueSet.
 */
abstract class FetchCancelReasons
{
  static Set<String> of(String preferred, String fallback, String nat, String second)
  {
    return UniqueSet.of(new String[] {preferred, fallback, nat, second});
  }
}
