/*
 * Returns an immutable list of two strings through List.of, keeping their order.
 */
package app.quadetix.stories;

import java.util.List;

abstract class ListOfTwo
{
  static List<String> of(String first, String second)
  {
    return List.of(first, second);
  }
}
