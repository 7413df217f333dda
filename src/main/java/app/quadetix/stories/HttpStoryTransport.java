package app.quadetix.stories;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;

/**
 * Story server communication. Sends requests to the story server and
 * observes the retrieval of media, using the
 * {@link StoryTransport.MediaObserver MediaObserver}.
 */
public final class HttpStoryTransport implements StoryTransport
{
  /** The server address, to which API paths are appended. */
  @NonNull
  public final String mServerUrl;

  /** The device identity, sent in a request header. */
  @NonNull
  public final String mDeviceId;

  /** Custom request headers. */
  @NonNull
  public final Map mHeaders;

  /** Localized error messages. */
  @NonNull
  public final StoryTexts mTexts;

  /** Background executor to start and supervise the HTTP requests. */
  @NonNull
  public final Executor mNetwork;

  /** The main thread executor, to deliver answers to the caller. */
  @NonNull
  public final Executor mMainThread;

  public HttpStoryTransport(@NonNull String serverUrl, 
                            @NonNull String deviceId,
                            @NonNull Map headers,
                            @NonNull StoryTexts texts,
                            @NonNull Executor network,
                            @NonNull Executor mainThread)
  {
    mServerUrl = serverUrl;
    mDeviceId = deviceId;
    mHeaders = headers;
    mTexts = texts;
    mNetwork = network;
    mMainThread = mainThread;
  }

  @NonNull
  @Override
  public String deviceId() { return mDeviceId; }

  @Override
  public String serverUrl() { return mServerUrl; }

  @Override
  public StoryCancellable send(@NonNull String method, @NonNull String api, @Nullable byte[] body,
                                      @NonNull Completion completion)
  {
    return send(method, api, body, null, completion);
  }

  @Override
  public StoryCancellable sendMedia(@NonNull String path, @NonNull MediaObserver observer, @NonNull Completion completion)
  {
    return send("GET", path, null, observer, completion);
  }

  /**
   * @param method   The standard HTTP method.
   * @param path     A path appended to the server address.
   * @param body     The request body, or {@code null}.
   * @param observer Optional observation of the media retrieval.
   * @param completion The caller completion.
   */
  public final StoryCancellable send(String method, String path, byte[] body,
                                MediaObserver observer, Completion completion)
  {
    URL url;
    try
    {
      // The path is concatenated as is, so the slash between server address and path must come
      // from one of the two parts.
      url = new URL(mServerUrl + path);
    }
    catch (MalformedURLException e)
    {
      // Reported at once on the calling thread with status 0, and no cancellable is returned, so
      // callers get null here.
      completion.onAnswer(0, NOTHING, mTexts.get(R.string.stories_error_bad_address, mServerUrl));
      return null;
    }
    var request = new Request(url, method, body, observer, completion);
    mNetwork.execute(() -> request.run());
    return request;
  }

  // Implementation //////////////////////////////////////////////////////////

  /** An empty answer body. */
  public static final byte[] NOTHING = new byte[0];
  
  public static int utcOffsetMinutes()
  {
    var zone = TimeZone.getDefault();
    // The offset at the current instant includes daylight saving; milliseconds to minutes, e.g.
    // 10800000 / 60000 = 180, negative west of UTC.
    return zone.getOffset(System.currentTimeMillis())/60000;
  }

  /** A low-level transmission over an HTTP connection. */
  public final class Request implements StoryCancellable
  {
    @NonNull
    public final URL mUrl;

    @NonNull
    public final String mMethod;

    @Nullable
    public final byte[] mBody;

    @Nullable
    public final MediaObserver mObserver;

    // Shared ////////////////////////////////////////////////////////////////

    /** The open connection, to disconnect on cancellation. */
    public volatile HttpURLConnection mConnection;

    /** The response status, 0 until an answer arrives. */
    public volatile int mResponseStatus;

    public volatile boolean mCancelled;

    /**
     * The caller completion callback. Invoked once, if not cancelled,
     * in the main thread.
     */
    @NonNull
    public final Completion mCompletion;

    /** Bytes of a successful response received so far. */
    public volatile long mBytes;

    /**
     * @param url The full request URL.
     * @param method A standard HTTP method.
     * @param body Optional request body, a JSON request.
     * @param observer Optional observation of the media retrieval.
     * @param completion The answer handler.
     */
    public Request(@NonNull URL          url, 
                    @NonNull String       method, // E.g., "GET"
                    @Nullable byte[]      body,
                    @Nullable MediaObserver observer,
                    @NonNull Completion    completion)
    {
      mUrl = url;
      mMethod = method;
      mBody = body;
      mObserver = observer;
      mCompletion = completion;
    }

    /**
     * Executes the request and passes the answer to the main thread.
     * This method does not return before completion.
     */
    public void run()
    {
      // A cancel before the executor starts the task sends nothing, posts no answer and skips the
      // observer.
      if (mCancelled)
        return;
      if (mObserver != null)
      {
        // The time is read on the network thread before posting, so it marks the start of the
        // request rather than the delivery.
        var time = mObserver.observedAt();
        mMainThread.execute(() -> mObserver.requested(time));
      }
      HttpURLConnection connection = null;
      try
      {
        connection = (HttpURLConnection) mUrl.openConnection();
        // Published for cancel(), which disconnects it from another thread.
        mConnection = connection;
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        // A redirect comes back as its own 3xx answer.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(mMethod);
        connection.setRequestProperty("Content-Type", "application/json");

        connection.setRequestProperty("X-Susanin-Device", mDeviceId);
        connection.setRequestProperty("X-Susanin-UTC-Offset", String.valueOf(utcOffsetMinutes()));
        // Custom headers are set last, so one with the same name replaces the fixed headers above.
        for (Map.Entry entry : (Set<Map.Entry>) mHeaders.entrySet())
          connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());

        if (mBody != null)
        {
          connection.setDoOutput(true);
          // Content-Length is the body length, and the body is streamed without buffering or
          // chunked encoding.
          connection.setFixedLengthStreamingMode(mBody.length);
          try (OutputStream out = connection.getOutputStream())
          {
            out.write(mBody);
          }
        }
        // Blocks until the status line arrives, bounded by the read timeout.
        final int status = connection.getResponseCode();
        mResponseStatus = status;

        // For status 400 and above, getInputStream throws, so the error body is read instead; with
        // no error body the answer is empty.
        var rawStream = status >= 400? connection.getErrorStream() : connection.getInputStream();
        byte[] response;
        if (rawStream != null)
          response = readBody(rawStream, status);
        else
          response = NOTHING;
        answer(status, response, null);
      }
      catch (IOException e)
      {
        // Timeouts, network failures and a disconnect by cancel() all end here with status 0;
        // after a cancel, answer() drops it.
        answer(0, NOTHING, mTexts.get(R.string.stories_error_no_answer, StoryService.reasonOf(e)));
      }
      finally
      {
        if (connection != null)
          connection.disconnect();
      }
    }

    @NonNull
    public final byte[] readBody(InputStream inputStream, int status) throws IOException
    {
      try (var in = inputStream)
      {
        var stream = new ByteArrayOutputStream();
        byte[] buffer  = new byte[16 * 1024];
        for (int count = in.read(buffer);  count >= 0;  count = in.read(buffer))
          if (count > 0)
          {
            stream.write(buffer, 0, count);
            // Tested before this chunk is counted, so it is true only for the first non-empty
            // chunk of a 200 answer; other statuses leave mBytes at 0.
            final boolean firstChunk = mBytes == 0;
            if (status == HttpURLConnection.HTTP_OK)
              mBytes += count;
            // A snapshot for the posted callback, since the field keeps growing.
            long bytes = mBytes;
            if (mObserver != null && status == HttpURLConnection.HTTP_OK)
              if (firstChunk)
              {
                var time = mObserver.observedAt();
                mMainThread.execute(() -> mObserver.firstByte(status, bytes, time));
              }
            // Reading stops after the current chunk; the partial body reaches answer(), which
            // discards it.
            if (mCancelled)
              break;
          }
        return stream.toByteArray();
      }
    }

    public final void answer(int status, byte[] response, @Nullable String error)
    {
      // Cancellation is checked again on the main thread, so a cancel between the read and the
      // delivery still suppresses the completion.
      mMainThread.execute(() -> 
      {
        if (mCancelled)
        {
          if (mObserver != null)
            mObserver.stale(mBytes, mObserver.observedAt());
        }
        else
        {
          if (mObserver != null)
            mObserver.received(mResponseStatus, mBytes);
          mCompletion.onAnswer(status, response, error);
        }
      });
    }

    @Override
    public void cancel()
    {
      // Repeated cancels do nothing.
      if (!mCancelled)
      {
        mCancelled = true;
        if (mObserver != null)
          mObserver.cancelled(mBytes, mObserver.observedAt());
        var connection = mConnection;
        if (connection != null)
          mNetwork.execute(() -> connection.disconnect());
      }
    }
  }
}
