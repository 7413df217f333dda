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
     * The HTTP status, body and content type of the answer.
     */
    void onAnswer(int status, byte[] body, String contentType);
  }

  /** Sends a request to the server. */
  StoryCancellable send(String method, String path, byte[] body, Completion completion);

  /**
   * Timing of one media request; every event carries monotonic time, most also wall time.
   */
  interface MediaObserver
  {
    /** The transport's monotonic and wall time at the moment of the call. */
    MediaTime observedAt();

    /** The media request was sent. */
    void requested(MediaTime time);

    /** The first byte of the answer arrived. */
    void firstByte(int status, long monotonicMs, MediaTime time);

    /** The answer was received completely. */
    void received(int status, long monotonicMs);

    void stale(long monotonicMs, MediaTime time);

    void cancelled(long monotonicMs, MediaTime time);
  }

  /** Monotonic and wall time of a media event. */
  record MediaTime(long monotonicMs, ZonedDateTime wall)
  {
  }

  /** Loads a media file, reporting its progress to the observer. */
  StoryCancellable sendMedia(String path, @NonNull MediaObserver observer, Completion completion);
}
