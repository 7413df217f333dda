/*
 * Handle with one cancel method, the type StoryClock.schedule returns.
 */
package app.quadetix.stories;

public interface StoryCancellable
{
  void cancel();
}
