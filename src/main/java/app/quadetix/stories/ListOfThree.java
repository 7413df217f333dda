/*
 * Returns an immutable list of three strings through List.of, keeping their order.
 */
package app.quadetix.stories;

import java.util.List;

abstract class ListOfThree
{
  static List<String> of(String first, String second, String third)
  {
    return List.of(first, second, third);
  }
}
