/*
 * Time source giving wall time and milliseconds, and scheduling delayed tasks.
 */
package app.quadetix.stories;

import java.time.ZonedDateTime;

public interface StoryClock
{
  ZonedDateTime wallTime();

  StoryCancellable schedule(long delayMs, Runnable task);

  long nowMs();
}
