/*
 * A StoryTransport that sends nothing. Each send records "method path", the body and the
 * completion at the same index of three lists, so a test answers the latest request by calling
 * onAnswer on the last completion. The returned cancellable does nothing and sendMedia throws, so
 * only plain requests can pass through it.
 */
package app.quadetix.stories;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/** Keeps each request, for the test to answer through its completion. */
final class RecordingTransport implements StoryTransport
{
  final List<String> mPaths = new ArrayList<>();
  final List<byte[]> mBodies = new ArrayList<>();
  final List<Completion> mSent = new ArrayList<>();

  @Override
  public String serverUrl() { return "https://stories.test"; }

  @Override
  public String deviceId() { return "device-1"; }

  @Override
  public StoryCancellable send(String method, String path, byte[] body, Completion completion)
  {
    mPaths.add(method + " " + path);
    mBodies.add(body);
    mSent.add(completion);
    return () -> {};
  }

  @Override
  public StoryCancellable sendMedia(String path, @NonNull MediaObserver observer, Completion completion)
  {
    throw new UnsupportedOperationException();
  }
}
