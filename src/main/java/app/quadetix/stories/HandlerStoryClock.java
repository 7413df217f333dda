package app.quadetix.stories;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.time.ZonedDateTime;

/**
 * The phone clock. {@link #nowMs() nowMs()} is based on
 * {@link SystemClock#elapsedRealtime() SystemClock.elapsedRealtime()},
 * while tasks execute on the application main thread.
 */
public final class HandlerStoryClock implements StoryClock
{
  /** Main-thread executor. */
  @NonNull
  public final Handler mHandler = new Handler(Looper.getMainLooper());

  @Override
  public StoryCancellable schedule(long delayMs, final Runnable what)
  {
    // A fresh wrapper per call gives each schedule its own Runnable, so cancelling removes only
    // this task, even when the same action is scheduled twice.
    final Runnable task = () -> what.run();
    mHandler.postDelayed(task, delayMs);
    return () -> mHandler.removeCallbacks(task);
  }

  @Override
  public long nowMs() { return SystemClock.elapsedRealtime(); }

  @Override
  public ZonedDateTime wallTime() { return ZonedDateTime.now(); }
}
