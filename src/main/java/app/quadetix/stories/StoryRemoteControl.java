package app.quadetix.stories;

/**
 * Remote control of the story playback, such as the buttons of a notification or a car.
 *
 * One handler at a time takes the control and gives it back with {@link #release()}.
 */
public interface StoryRemoteControl
{
  public enum Command
  {
    /** Starts or resumes the playback. */
    PLAY,
    PAUSE,

    /** Skips to the next fragment. */
    NEXT_FRAGMENT,

    /** Stops the whole playback. */
    STOP
  }

  /** Receives the commands; returns whether the command was handled. */
  interface Handler
  {
    /**
     * False when the command was not handled.
     */
    boolean handle(Command command);
  }

  /** Passes the commands to the given handler until {@linkplain #release()} is called. */
  void take(Handler handler);

  /**
   * Gives the control back; the handler receives no more commands after it.
   */
  void release();
}
