package app.quadetix.stories;

import androidx.annotation.NonNull;

import java.time.ZonedDateTime;

/** Network access of the stories. */
public interface StoryTransport
{
  String serverUrl();
  String deviceId();

  /** Receives the answer of a request. */
  interface Completion
  {
    /**
     * The HTTP status and body of the answer, and the error text of a request that got none.
     */
    void onAnswer(int status, byte[] body, String error);
  }

  /** Sends a request to the server. */
  StoryCancellable send(String method, String path, byte[] body, Completion completion);

  /**
   * Timing of one media request; most events carry the bytes received so far and the transport's time.
   */
  interface MediaObserver
  {
    /** The transport's monotonic and wall time at the moment of the call. */
    MediaTime observedAt();

    /** The media request was sent. */
    void requested(MediaTime time);

    /** The first byte of the answer arrived. */
    void firstByte(int status, long bytes, MediaTime time);

    /** The answer was received completely. */
    void received(int status, long bytes);

    void stale(long bytes, MediaTime time);

    void cancelled(long bytes, MediaTime time);
  }

  /** Monotonic and wall time of a media event. */
  record MediaTime(long monotonicMs, ZonedDateTime wall)
  {
  }

  /** Loads a media file, reporting its progress to the observer. */
  StoryCancellable sendMedia(String path, @NonNull MediaObserver observer, Completion completion);
}
