/*
 * A StoryClock that tests move by hand. advance() moves the monotonic and wall times together, and
 * setting mWall alone jumps only the wall clock.
 */
package app.quadetix.stories;

import java.time.ZonedDateTime;

/** A clock that tests move by hand; scheduled tasks are not run. */
final class TestClock implements StoryClock
{
  ZonedDateTime mWall;
  long mNowMs;

  TestClock(String wall)
  {
    mWall = ZonedDateTime.parse(wall);
  }

  void advance(long ms)
  {
    mNowMs += ms;
    mWall = mWall.plusNanos(ms * 1_000_000);
  }

  @Override
  public ZonedDateTime wallTime() { return mWall; }

  @Override
  public StoryCancellable schedule(long delayMs, Runnable task) { return () -> {}; }

  @Override
  public long nowMs() { return mNowMs; }
}
