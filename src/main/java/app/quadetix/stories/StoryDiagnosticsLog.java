/*
 * Groups the diagnostics' exceptions; Unexpected marks a diagnostics state outside expectations.
 */
package app.quadetix.stories;

public final class StoryDiagnosticsLog
{
  /** A state of the diagnostics that the code does not expect. */
  public static final class Unexpected extends IllegalStateException
  {
    public Unexpected(String message)
    {
      super(message);
    }
  }
}
