/*
 * Contract for playing one story's audio item of type T: one listener gets the end outcome and
 * offset, and callers can pause, stop and release the session.
 */
package app.quadetix.stories;

import androidx.annotation.NonNull;

import java.io.File;

public interface StoryAudioPlaying<T>
{
  enum Outcome
  {
    TOLD,
    STOPPED
  }

  interface Listener
  {
    void onEnd(@NonNull Outcome outcome, long offsetMs);

    void onPausedBySystem();
  }

  void setListener(@NonNull Listener listener);

  @NonNull
  String play(@NonNull String title, @NonNull T file, @NonNull StoryDiagnostics.Media media);

  void stop();

  void setPaused(boolean paused);

  boolean isPaused();

  long offsetMs();

  void releaseSession();
}
