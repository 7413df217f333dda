/*
 * Builds an unmodifiable string set from an array, throwing NullPointerException for a null
 * element and IllegalArgumentException for a repeated one.
 */
package app.quadetix.stories;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

abstract class UniqueSet
{
  static Set<String> of(String[] values)
  {
    final Set<String> result = new HashSet<>(values.length);
    for (final String value : values)
    {
      Objects.requireNonNull(value);
      if (!result.add(value))
        throw new IllegalArgumentException("duplicate element: " + value);
    }
    return Collections.unmodifiableSet(result);
  }
}
