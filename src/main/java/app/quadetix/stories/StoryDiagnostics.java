/*
 * Collects story playback and media-fetch events into a JSON outbox file and uploads them in
 * batches to a diagnostics endpoint, but only while the user preference is on and the server
 * config allows it. The constructor restores the outbox and setEnabled changes the preference.
 * refresh fetches the config, which sets READY or DISABLED and the retention window. capture
 * validates an event and appends it, writing the file before it changes memory. schedule then
 * drives upload, which sends a batch, checks the acknowledgement, and then removes the events or
 * backs off. Each change goes through persist, which replaces the whole file, while a separate
 * opt-out latch file keeps collection off. Transport callbacks compare an epoch counter, so
 * replies from a cancelled generation are ignored.
 */
package app.quadetix.stories;

import android.util.JsonReader;
import android.util.JsonToken;

import app.quadetix.R;
import app.quadetix.sdk.stories.StorySegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoryDiagnostics
{
  /**
   * STORAGE_ERROR is never stored in mState; state() derives it from mStorageError.
   */
  public enum State { OFF, CONFIGURING, DISABLED, READY, PENDING, SENDING, RETRYING, STORAGE_ERROR, REJECTED }

  private static final int SCHEMA_VERSION = 1;
  /**
   * Caps on the whole outbox: capture drops a new event rather than let the list pass 1000 events
   * or its encoded file pass 1 MiB.
   */
  static final int MAX_EVENTS = 1000, MAX_BYTES = 1024 * 1024;
  /**
   * Per-upload limits; refresh rejects any config whose max_batch_events or max_batch_bytes
   * differs from these exact values.
   */
  private static final int MAX_BATCH_EVENTS = 100, MAX_BATCH_BYTES = 64 * 1024;
  private static final int MAX_FILE_BYTES = 1024 * 1024;
  /**
   * After each failed upload the delay doubles from 5 s to at most 300 s; a 429 waits
   * RATE_COOLDOWN instead, but mRetryDelay still doubles.
   */
  private static final long INITIAL_RETRY_DELAY = 5_000, MAX_RETRY_DELAY = 300_000;
  private static final long RATE_COOLDOWN = 60_000;

  /**
   * mOptOut is the outbox path plus ".disabled"; while it exists, restore treats a stored
   * enabled=true as off.
   */
  private final File mFile, mOptOut;
  private final StoryClock mClock;
  private final StoryTransport mTransport;
  private final Runnable mChanged;
  private final List<Pending> mPending = new ArrayList<>();
  /**
   * Monotonic and wall readings taken at construction; capture compares how far each has advanced
   * to detect clock drift.
   */
  private final long mOrigin;
  private final long mWallOrigin;
  /**
   * Random per instance; it is sent as session_id, and expire uses it to tell events of this
   * process from restored ones.
   */
  private final String mSession = UUID.randomUUID().toString();
  /**
   * mUncertain is only ever set to true, so after one drift all later events of this instance
   * carry no wall time. mRefreshing stops a second config request while one is outstanding.
   */
  private boolean mEnabled, mConfigured, mStorageError, mSending, mClosed, mUncertain, mRefreshing;
  /**
   * mInFlightCount is the number of leading mPending entries that form the batch being sent; it is
   * saved in the outbox so a restart resends the same events.
   */
  private int mSequence, mRetentionDays, mInFlightCount;
  /**
   * mRetryAt uses the clock's nowMs scale; the three backoff wall fields record the same backoff
   * in wall time so restore can resume it.
   */
  private long mDropped, mRetryAt, mBackoffDuration, mBackoffSetWall, mBackoffUntilWall;
  private long mRetryDelay = INITIAL_RETRY_DELAY;
  /**
   * Server time from the last valid config and the monotonic reading at its arrival; server-clock
   * now is estimated as mServerTime + nowMs - mServerUptime.
   */
  private long mServerTime, mServerUptime;
  /**
   * Incremented by setEnabled; each callback captures the value and returns early once it no
   * longer matches.
   */
  private long mEpoch;
  private State mState = State.OFF;
  private StoryCancellable mUpload, mConfig, mTimer, mNotification;

  /**
   * restore runs here; if it fails, the instance starts disabled and state() reports
   * STORAGE_ERROR.
   */
  public StoryDiagnostics(File file, StoryClock clock, StoryTransport transport, Runnable changed)
  {
    mFile = file;
    mOptOut = new File(file.getPath() + ".disabled");
    mClock = clock;
    mTransport = transport;
    mChanged = changed;
    mOrigin = clock.nowMs();
    mWallOrigin = wallMs();

    restore();
  }

  public boolean isEnabled()
  {
    return mEnabled;
  }

  public int pending()
  {
    return mPending.size();
  }

  public int retentionDays()
  {
    return mRetentionDays;
  }

  public State state()
  {
    return mStorageError ? State.STORAGE_ERROR : mState;
  }

  public void setEnabled(boolean enabled)
  {
    if (mClosed)
      return;

    // Bumping the epoch before cancelling makes any reply that still arrives from the old
    // generation a no-op.
    ++mEpoch;
    cancelRequests();
    mEnabled = enabled;
    mConfigured = false;
    mRetryAt = 0;
    mBackoffDuration = 0;
    mBackoffSetWall = 0;
    mBackoffUntilWall = 0;
    mRetryDelay = INITIAL_RETRY_DELAY;

    if (!enabled)
    {
      // Turning collection off drops every pending event and adds them to the dropped count, which
      // is then saved.
      mDropped += mPending.size();
      mPending.clear();
      mInFlightCount = 0;
      mState = State.OFF;
    }
    else
      mState = State.CONFIGURING;

    // The opt-out latch file keeps collection off even if the outbox cannot be written.
    final boolean latched = enabled || latchOptOut();
    // The written outbox also records the new mEnabled value, which restore reads back.
    final boolean persisted = persist(mPending);
    // latchOptOut already set mStorageError, but a successful persist clears it, so a failed latch
    // is flagged again here.
    if (!latched)
      mStorageError = true;

    // Enabling only sticks if the preference reached disk.
    if (enabled && !persisted)
    {
      mEnabled = false;
      mState = State.OFF;
    }

    try
    {
      // The latch is deleted only after the enabled outbox is saved. If the delete fails,
      // collection stays off, because restore would also see the latch and start disabled.
      if (enabled && persisted && mOptOut.exists() && !mOptOut.delete())
        throw new IOException("opt-out latch");
    }
    catch (IOException | SecurityException e)
    {
      mEnabled = false;
      mState = State.OFF;
      mStorageError = true;
    }
    changed();

    // A config request is made only when collection is on and storage is healthy.
    if (mEnabled && !mStorageError)
      refresh();
  }

  public void refresh()
  {
    if (mClosed || mRefreshing)
      return;

    // While disabled, refresh only retries writing the latch and the outbox after a storage error.
    if (!mEnabled)
    {
      if (mStorageError)
      {
        final boolean latched = latchOptOut();
        persist(mPending);
        if (!latched)
          mStorageError = true;
        changed();
      }
      return;
    }

    // With a storage error, the outbox must first be written again; otherwise no request is made.
    if (mStorageError && !persist(mPending))
    {
      changed();
      return;
    }

    // Cleared only by the callback or by cancelRequests, so overlapping refresh calls collapse
    // into one request.
    mRefreshing = true;
    final long epoch = mEpoch;
    mConfig = mTransport.send("GET", "/api/v1/diagnostics/config", null, (status, body, error) ->
    {
      if (mClosed || epoch != mEpoch || !mEnabled)
        return;
      mRefreshing = false;
      mConfig = null;
      mConfigured = false;
      try
      {
        // Any non-200 reply or transport error is handled by the catch below: 403 becomes
        // DISABLED, anything else RETRYING, and a new attempt comes 60 s later.
        if (status != 200 || error != null)
          throw new JSONException("config unavailable");

        final JSONObject document = json(body);
        // keys demands exactly these fields, so an extra or a missing field rejects the whole
        // config.
        keys(document, "schema_version", "status", "collection_enabled", "retention_days",
            "max_batch_events", "max_batch_bytes", "max_events_per_minute", "server_time");
        // Each limit uses min == max, so the server must echo the client's exact values.
        integer(document, "schema_version", SCHEMA_VERSION, SCHEMA_VERSION);
        integer(document, "max_batch_events", MAX_BATCH_EVENTS, MAX_BATCH_EVENTS);
        integer(document, "max_batch_bytes", MAX_BATCH_BYTES, MAX_BATCH_BYTES);
        integer(document, "max_events_per_minute", 1000, 1000);
        final long serverTime = timestamp(document.getString("server_time"));
        final Object enabled = document.get("collection_enabled");
        if (!(enabled instanceof Boolean))
          throw new JSONException("invalid enablement");
        final String configStatus = document.getString("status");
        // The status and collection_enabled must agree: "enabled" needs true and the other two
        // need false, so "disabled" with true is rejected.
        if (!RefreshStatuses.of("enabled", "disabled", "unconfigured")
            .contains(configStatus) || ((Boolean) enabled).booleanValue() != configStatus.equals("enabled"))
          throw new JSONException("invalid config state");
        // A null retention counts as 0. "enabled" needs 1..365, "unconfigured" needs null, and
        // "disabled" may send either.
        final int retention = document.isNull("retention_days")
            ? 0 : (int) integer(document, "retention_days", 1, 365);
        if (configStatus.equals("enabled") && retention == 0 || configStatus.equals("unconfigured") && retention != 0)
          throw new JSONException("invalid retention");
        // A zero retention keeps the previous window, so stored horizons are not reset.
        if (retention != 0)
          mRetentionDays = retention;
        mServerTime = serverTime;
        mServerUptime = mClock.nowMs();
        mConfigured = ((Boolean) enabled).booleanValue();
        mState = mConfigured ? State.READY : State.DISABLED;
        // A shorter retention from the server is applied to stored events before the list is
        // saved.
        expire();
        persist(mPending);
        // schedule(0) still waits until mRetryAt if a backoff is active.
        if (mConfigured)
          schedule(0);
      }
      catch (JSONException | IllegalArgumentException e)
      {
        mState = status == 403 ? State.DISABLED : State.RETRYING;
        // mConfigured is false here, so the timer calls refresh rather than upload.
        schedule(RATE_COOLDOWN);
      }
      changed();
    });
  }

  /**
   * Each delivery gets a fresh random attempt id, which all of its fetch events share.
   */
  public Delivery delivery(StorySegment segment)
  {
    return new Delivery(new Media(segment, UUID.randomUUID().toString()));
  }

  /**
   * Audio events reuse the attempt id of the delivery if one is given, and otherwise carry a null
   * attempt_id.
   */
  public Media media(StorySegment segment, Delivery delivery)
  {
    return new Media(segment, delivery == null ? null : delivery.media.attempt);
  }

  /**
   * Stamps the event with the current monotonic and wall readings.
   */
  private void capture(Media media, String type, String reason, Long offset, Long duration,
      Long bytes, Integer status)
  {
    capture(media, type, reason, offset, duration, bytes, status,
        new StoryTransport.MediaTime(mClock.nowMs(), mClock.wallTime()));
  }

  /**
   * Validates first, then builds the event and appends it to a copy of the list. mPending is
   * replaced only after that copy is written, so memory never holds an event that is not on disk.
   */
  private void capture(Media media, String type, String reason, Long offset, Long duration,
      Long bytes, Integer status, StoryTransport.MediaTime time)
  {
    if (!mEnabled || !mConfigured || mClosed)
      return;
    try
    {
      // The story key must be 64 lowercase hex characters and the segment index must be within
      // 0..10000.
      if (!media.key.matches("[0-9a-f]{64}") || media.segment < 0 || media.segment > 10000)
        throw new JSONException("invalid media identity");
      // Only checks that generation parses as an offset timestamp; the parsed value is discarded.
      timestamp(media.generation);
      if (!allowed(type, reason))
        throw new JSONException("invalid event kind");

      final long elapsed = time.monotonicMs() - mOrigin;
      final long wall = time.wall().toInstant().toEpochMilli();
      // Once the wall clock drifts from the monotonic clock, wall times are no longer reported.
      if (elapsed < 0 || Math.abs(wall - mWallOrigin - elapsed) > 60_000)
        mUncertain = true;

      // A negative elapsed means the monotonic source went back past the origin; the sequence cap
      // stops sequence++ from overflowing.
      if (elapsed < 0 || mSequence == Integer.MAX_VALUE)
        throw new JSONException("clock or sequence exhausted");
      final JSONObject event = new JSONObject();
      event.put("event_id", UUID.randomUUID().toString());
      event.put("session_id", mSession);
      event.put("sequence", mSequence++);
      event.put("story_key", media.key);
      event.put("generated_at", media.generation);
      event.put("segment", media.segment);
      event.put("event_type", type);
      event.put("reason", reason);
      // validateStoredEvent accepts a null wall_time only when clock_uncertain is true, which this
      // pairing guarantees.
      event.put("wall_time", mUncertain ? JSONObject.NULL : time.wall().toOffsetDateTime().toString());
      event.put("clock_uncertain", mUncertain);
      event.put("monotonic_ms", elapsed);
      event.put("offset_ms", nullable(offset));
      event.put("duration_ms", nullable(duration));
      event.put("attempt_id", nullable(media.attempt));
      event.put("bytes", nullable(bytes));
      event.put("http_status", nullable(status));

      expire();
      final List<Pending> updated = new ArrayList<>(mPending);
      // The fifth value estimates server time at capture, so expire can age the event by the
      // server clock as well.
      updated.add(new Pending(event, wall, time.monotonicMs(), mSession,
          mServerTime + time.monotonicMs() - mServerUptime, mRetentionDays));
      // When a cap is hit, the new event is counted as dropped and the old list is rewritten,
      // which saves the new count.
      if (updated.size() > MAX_EVENTS || encoded(updated).length > MAX_BYTES)
      {
        ++mDropped;
        persist(mPending);
      }
      else if (persist(updated))
      {
        mPending.clear();
        mPending.addAll(updated);
        // A running upload or a retry backoff keeps its state rather than being shown as PENDING.
        if (!mSending && mState != State.RETRYING)
          mState = State.PENDING;
        // The 1 s delay lets bursts of captures share one upload; schedule ignores the call while
        // a timer is already pending.
        schedule(1000);
      }
      else
        ++mDropped;
    }
    catch (JSONException | IllegalArgumentException e)
    {
      // Events that fail validation are counted as dropped and the state turns REJECTED.
      ++mDropped;
      persist(mPending);
      mState = State.REJECTED;
    }
    changed();
  }

  private static boolean allowed(String type, String reason)
  {
    // Each event type accepts a fixed set of reasons; an unknown type is rejected.
    return switch (type)
    {
      case "audio_start" -> AudioStartReasons.of("user", "none").contains(reason);
      case "audio_pause" -> AudioPauseReasons.of("user", "audio_focus", "navigation",
          "background", "context_change", "network").contains(reason);
      case "audio_resume" -> AudioResumeReasons.of("user", "audio_focus", "navigation",
          "background", "none").contains(reason);
      case "audio_finish" -> reason.equals("completed");
      case "audio_skip" -> AudioSkipReasons.of("user", "context_change").contains(reason);
      case "audio_reset" -> reason.equals("user");
      case "audio_error" -> AudioErrorReasons.of("decoder", "storage", "network", "audio_focus").contains(reason);
      case "fetch_request", "fetch_first_byte", "cache_hit", "cache_miss" -> reason.equals("none");
      case "fetch_ready" -> reason.equals("completed");
      case "fetch_error" -> FetchErrorReasons.of("network", "storage").contains(reason);
      case "fetch_cancel" -> FetchCancelReasons.of("user", "context_change", "background", "cancelled").contains(reason);
      case "fetch_stale" -> FetchStaleReasons.of("stale", "context_change").contains(reason);
      default -> false;
    };
  }

  private void schedule(long delay)
  {
    // At most one timer exists at a time. The delay is stretched to reach mRetryAt, so with a
    // backoff ending in 30 s, schedule(1000) waits 30 s.
    if (mTimer != null || mClosed || !mEnabled)
      return;
    mTimer = mClock.schedule(Math.max(delay, mRetryAt - mClock.nowMs()), () ->
    {
      mTimer = null;
      // mRetryAt may have moved later while the timer waited, so it is checked again before
      // acting.
      if (mClock.nowMs() < mRetryAt)
      {
        schedule(0);
        return;
      }
      // An unconfigured instance refreshes the config instead of uploading.
      if (mConfigured)
        upload();
      else
        refresh();
    });
  }

  private void upload()
  {
    // Under a storage error, the outbox must be written again before any upload.
    if (!mEnabled || !mConfigured || mClosed || mSending || mStorageError && !persist(mPending))
    {
      if (mEnabled && mConfigured && !mClosed && !mSending && mStorageError)
        changed();
      return;
    }

    expire();
    if (mPending.isEmpty())
    {
      changed();
      return;
    }

    final List<Pending> batch = new ArrayList<>();
    try
    {
      // A batch already in flight is resent unchanged so the server can deduplicate it.
      if (mInFlightCount == 0)
      {
        // Grows the batch one event at a time and drops the event that breaks a limit; adding a
        // 101st event, for example, removes it and leaves 100.
        for (final Pending item : mPending)
        {
          batch.add(item);
          if (batch.size() > MAX_BATCH_EVENTS || batch(batch).length > MAX_BATCH_BYTES)
          {
            batch.remove(batch.size() - 1);
            break;
          }
        }
        // Only happens when the first event alone encodes to more than 64 KiB; the state becomes
        // REJECTED.
        if (batch.isEmpty())
          throw new JSONException("oversized event");
        // The in-flight count is saved before sending, so a restart resends these exact events.
        mInFlightCount = batch.size();
        if (!persist(mPending))
        {
          mInFlightCount = 0;
          changed();
          return;
        }
      }
      else
        batch.addAll(mPending.subList(0, mInFlightCount));

      final byte[] body = batch(batch);
      final long epoch = mEpoch;
      mSending = true;
      mState = State.SENDING;
      changed();
      mUpload = mTransport.send("POST", "/api/v1/diagnostics/events", body, (status, response, error) ->
      {
        if (mClosed || epoch != mEpoch || !mEnabled)
          return;
        mSending = false;
        mUpload = null;
        // These statuses end the batch without a retry, except a 413 on more than one event.
        final boolean permanent = status == 400 || status == 409 || status == 413 || status == 415;
        try
        {
          // A 413 halves the slice, for example 100, 50, 25, down to 1, and the 1 s timer below
          // sends the smaller slice. A lone event that gets a 413 is discarded.
          if (status == 413 && batch.size() > 1)
          {
            final int previous = mInFlightCount;
            mInFlightCount = Math.max(1, batch.size() / 2);
            if (!persist(mPending))
              mInFlightCount = previous;
            mState = State.PENDING;
          }
          else if (permanent)
          {
            discard(batch);
            mState = State.REJECTED;
          }
          else if (status == 200 && error == null)
          {
            // A mismatched acknowledgement throws and takes the backoff path, so the events stay
            // queued.
            acknowledge(response, batch);
            mRetryDelay = INITIAL_RETRY_DELAY;
            mRetryAt = 0;
            mBackoffDuration = 0;
            mBackoffSetWall = 0;
            mBackoffUntilWall = 0;
            // removeAll matches by identity, because Pending does not override equals, and the
            // batch holds the same objects as mPending.
            remove(batch);
            mState = mPending.isEmpty() ? State.READY : State.PENDING;
          }
          else
          {
            // Clearing mConfigured makes the retry timer fetch the config again instead of
            // uploading.
            if (status == 403 || status == 503)
              mConfigured = false;
            throw new JSONException("upload not acknowledged");
          }
          if (!mPending.isEmpty())
            schedule(1000);
        }
        catch (JSONException e)
        {
          // Example backoff after repeated failures: 5 s, 10 s, 20 s, 40 s, and so on up to 300 s.
          mState = status == 403 ? State.DISABLED : State.RETRYING;
          final long delay = status == 429 ? RATE_COOLDOWN : mRetryDelay;
          mRetryAt = mClock.nowMs() + delay;
          mBackoffDuration = delay;
          mBackoffSetWall = wallMs();
          // The wall-clock copy is saved so restore can honour whatever backoff is left.
          mBackoffUntilWall = mBackoffSetWall + delay;
          mRetryDelay = Math.min(MAX_RETRY_DELAY, mRetryDelay * 2);
          persist(mPending);
          schedule(delay);
        }
        changed();
      });
    }
    catch (JSONException e)
    {
      // Reached only when the batch cannot be encoded or no single event fits.
      mState = State.REJECTED;
      changed();
    }
  }

  private void acknowledge(byte[] response, List<Pending> batch) throws JSONException
  {
    // Accepted and duplicate ids together must equal the sent ids, each id appearing once. Sending
    // a and b, accepted [a] with duplicate [b] passes, but accepted [a, b] with duplicate [b]
    // fails.
    final JSONObject ack = json(response);
    keys(ack, "schema_version", "status", "server_time", "accepted_event_ids", "duplicate_event_ids");
    integer(ack, "schema_version", SCHEMA_VERSION, SCHEMA_VERSION);
    if (!"accepted".equals(ack.getString("status")))
      throw new JSONException("invalid ack status");
    timestamp(ack.getString("server_time"));
    final Set<String> accepted = new HashSet<>();
    for (final String name : ListOfTwo.of("accepted_event_ids", "duplicate_event_ids"))
    {
      final JSONArray ids = ack.getJSONArray(name);
      for (int i = 0; i < ids.length(); ++i)
        if (!(ids.get(i) instanceof String) || !accepted.add(ids.getString(i)))
          throw new JSONException("duplicate ack");
    }
    final Set<String> sent = new HashSet<>();
    for (final Pending item : batch)
      sent.add(item.event.getString("event_id"));
    if (!accepted.equals(sent))
      throw new JSONException("unmatched ack");
  }

  /**
   * The in-flight count is zeroed before saving so the file holds no stale batch; on failure both
   * the count and the list stay as they were.
   */
  private boolean remove(List<Pending> accepted)
  {
    final List<Pending> remaining = new ArrayList<>(mPending);
    remaining.removeAll(accepted);
    final int previous = mInFlightCount;
    mInFlightCount = 0;
    if (persist(remaining))
    {
      mPending.clear();
      mPending.addAll(remaining);
      return true;
    }
    mInFlightCount = previous;
    return false;
  }

  private void discard(List<Pending> items)
  {
    // The events count as dropped only if the shortened list was written.
    final long dropped = mDropped;
    mDropped += items.size();
    if (!remove(items))
      mDropped = dropped;
  }

  private void expire()
  {
    // A retention of 0 means none has been received yet, so nothing expires.
    if (mRetentionDays == 0)
      return;
    final List<Pending> expired = new ArrayList<>();
    final long monotonic = mClock.nowMs(), wall = wallMs();
    for (final Pending item : mPending)
    {
      // An event's horizon can shrink to a newer, shorter retention but never grows back.
      item.horizonDays = Math.min(item.horizonDays, mRetentionDays);
      // Events from this process age by the monotonic clock, older ones by the wall clock.
      final long age = item.process.equals(mSession) ? monotonic - item.monotonic : wall - item.wall;
      // The event expires if either its local age or its server-clock age reaches the horizon.
      // With 7 days that limit is 604,800,000 ms. A negative local age also expires it.
      final long serverAge = mServerTime + monotonic - mServerUptime - item.serverCaptured;
      if (age < 0 || Math.max(age, serverAge) >= item.horizonDays * 86_400_000L)
        expired.add(item);
    }
    if (!expired.isEmpty())
      discard(expired);
  }

  private void restore()
  {
    try
    {
      if (!mFile.exists())
        return;
      if (mFile.length() > MAX_FILE_BYTES)
        throw new JSONException("outbox too large");
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (final FileInputStream input = new FileInputStream(mFile))
      {
        final byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) >= 0;)
        {
          // The length is checked again during reading because the file can change after the first
          // check.
          if (bytes.size() + count > MAX_FILE_BYTES)
            throw new IOException("outbox too large");
          bytes.write(buffer, 0, count);
        }
      }
      final JSONObject document = json(bytes.toByteArray());
      integer(document, "version", SCHEMA_VERSION, SCHEMA_VERSION);
      if (!(document.get("enabled") instanceof Boolean))
        throw new JSONException("invalid preference");
      // The latch file overrides a stored true.
      mEnabled = document.getBoolean("enabled") && !mOptOut.exists();
      mDropped = integer(document, "dropped", 0, Long.MAX_VALUE);
      mRetentionDays = (int) integer(document, "retention_days", 0, 365);
      final JSONArray events = document.getJSONArray("pending");
      if (events.length() > MAX_EVENTS)
        throw new JSONException("outbox too large");
      for (int i = 0; i < events.length(); ++i)
      {
        final JSONObject item = events.getJSONObject(i);
        final JSONObject event = item.getJSONObject("event");
        validateStoredEvent(event);
        mPending.add(new Pending(event, item.getLong("wall"), item.getLong("elapsed"),
            item.getString("process"), item.getLong("server_captured_ms"),
            (int) integer(item, "dedup_horizon_days", 1, 365)));
      }
      // The in-flight count may not exceed the batch cap or the number of restored events.
      mInFlightCount = (int) integer(document, "inflight_count", 0, Math.min(MAX_BATCH_EVENTS, mPending.size()));
      mBackoffDuration = integer(document, "backoff_duration_ms", 0, MAX_RETRY_DELAY);
      mBackoffSetWall = integer(document, "backoff_set_wall_ms", 0, Long.MAX_VALUE);
      mBackoffUntilWall = integer(document, "backoff_until_wall_ms", 0, Long.MAX_VALUE);
      mRetryDelay = integer(document, "retry_delay_ms", INITIAL_RETRY_DELAY, MAX_RETRY_DELAY);
      final long wall = wallMs();
      // If the wall clock went back since the backoff was set, the full backoff applies again.
      long cooldown = mBackoffDuration;
      // Example: a 60 s backoff set 20 s ago resumes with 40 s left. If the wall clock is now
      // before the set time, the full 60 s applies.
      if (wall >= mBackoffSetWall)
        cooldown = Math.min(cooldown, Math.max(0, mBackoffUntilWall - wallMs()));
      mRetryAt = mClock.nowMs() + cooldown;
      mState = mEnabled ? State.CONFIGURING : State.OFF;
      // Events left from a disabled preference are dropped and the empty list is saved.
      if (!mEnabled && !mPending.isEmpty())
      {
        mDropped += mPending.size();
        mPending.clear();
        mInFlightCount = 0;
        persist(mPending);
      }
    }
    catch (IOException | JSONException | IllegalArgumentException e)
    {
      mEnabled = false;
      mPending.clear();
      mStorageError = true;
    }
  }

  private static void validateStoredEvent(JSONObject event) throws JSONException
  {
    keys(event, "event_id", "session_id", "sequence", "story_key", "generated_at", "segment",
        "event_type", "reason", "wall_time", "clock_uncertain", "monotonic_ms", "offset_ms",
        "duration_ms", "attempt_id", "bytes", "http_status");
    for (final String key : ListOfTwo.of("event_id", "session_id"))
      uuid(event.getString(key));
    if (!event.getString("story_key").matches("[0-9a-f]{64}"))
      throw new JSONException("invalid key");
    timestamp(event.getString("generated_at"));
    integer(event, "sequence", 0, Integer.MAX_VALUE);
    integer(event, "segment", 0, 10000);
    // 2^53-1 is the largest integer a JSON number can hold exactly as a double.
    integer(event, "monotonic_ms", 0, (1L << 53) - 1);
    if (!(event.get("clock_uncertain") instanceof Boolean))
      throw new JSONException("invalid clock");
    if (!event.isNull("wall_time"))
      timestamp(event.getString("wall_time"));
    else if (!event.getBoolean("clock_uncertain"))
      throw new JSONException("missing wall time");
    final String kind = event.getString("event_type");
    if (!allowed(kind, event.getString("reason")))
      throw new JSONException("invalid type");
    final boolean audio = kind.startsWith("audio_");
    // Audio events need offset_ms and no bytes or http_status. Every other type needs bytes and
    // attempt_id and no offset_ms.
    if (audio != !event.isNull("offset_ms") || audio != event.isNull("bytes")
        || audio && !event.isNull("http_status") || !audio && event.isNull("attempt_id"))
      throw new JSONException("invalid event fields");
    if (!event.isNull("attempt_id"))
      uuid(event.getString("attempt_id"));
    for (final String key : ListOfThree.of("offset_ms", "duration_ms", "bytes"))
      if (!event.isNull(key))
        integer(event, key, 0, (1L << 53) - 1);
    if (!event.isNull("http_status"))
      integer(event, "http_status", 100, 599);
  }

  private void requireDirectory() throws IOException
  {
    final File directory = mFile.getParentFile();
    if (directory == null || !directory.isDirectory() && !directory.mkdirs())
      throw new IOException("outbox directory");
  }

  private boolean latchOptOut()
  {
    try
    {
      requireDirectory();
      try (final FileOutputStream output = new FileOutputStream(mOptOut))
      {
        output.write(0);
        output.getFD().sync();
      }
      return true;
    }
    catch (IOException | SecurityException e)
    {
      mStorageError = true;
      return false;
    }
  }

  private boolean persist(List<Pending> events)
  {
    final File temp = new File(mFile.getPath() + ".tmp");
    try
    {
      requireDirectory();
      try (final FileOutputStream output = new FileOutputStream(temp))
      {
        output.write(encoded(events));
        output.getFD().sync();
      }
      if (!temp.renameTo(mFile))
        throw new IOException("outbox replacement");
      mStorageError = false;
      return true;
    }
    catch (IOException | JSONException | SecurityException e)
    {
      mStorageError = true;
      return false;
    }
  }

  private byte[] encoded(List<Pending> events) throws JSONException
  {
    final JSONArray pending = new JSONArray();
    for (final Pending item : events)
      pending.put(new JSONObject()
          .put("event", item.event)
          .put("wall", item.wall)
          .put("elapsed", item.monotonic)
          .put("process", item.process)
          .put("server_captured_ms", item.serverCaptured)
          .put("dedup_horizon_days", item.horizonDays));
    return new JSONObject()
        .put("version", SCHEMA_VERSION)
        .put("enabled", mEnabled)
        .put("dropped", mDropped)
        .put("retention_days", mRetentionDays)
        .put("inflight_count", mInFlightCount)
        .put("backoff_duration_ms", mBackoffDuration)
        .put("backoff_set_wall_ms", mBackoffSetWall)
        .put("backoff_until_wall_ms", mBackoffUntilWall)
        .put("retry_delay_ms", mRetryDelay)
        .put("pending", pending)
        .toString().getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] batch(List<Pending> events) throws JSONException
  {
    final JSONArray values = new JSONArray();
    for (final Pending event : events)
      values.put(event.event);
    return new JSONObject()
        .put("schema_version", SCHEMA_VERSION)
        .put("events", values)
        .toString().getBytes(StandardCharsets.UTF_8);
  }

  private static JSONObject json(byte[] data) throws JSONException
  {
    if (data.length > 1024 * 1024)
      throw new JSONException("response too large");
    final String text = new String(data, StandardCharsets.UTF_8);
    // Strict pre-parse: exactly one JSON object and nothing after it.
    try (final JsonReader reader = new JsonReader(new StringReader(text)))
    {
      reader.setLenient(false);
      if (reader.peek() != JsonToken.BEGIN_OBJECT)
        throw new IOException("not an object");
      reader.skipValue();
      if (reader.peek() != JsonToken.END_DOCUMENT)
        throw new IOException("trailing data");
    }
    catch (IOException | IllegalStateException e)
    {
      throw new JSONException("invalid JSON document");
    }
    // Parsed again with JSONObject only after the strict check passed.
    return new JSONObject(text);
  }

  private static Object nullable(Object value)
  {
    return value == null ? JSONObject.NULL : value;
  }

  private static void keys(JSONObject object, String... names) throws JSONException
  {
    final Set<String> actual = new HashSet<>();
    final Iterator<String> keys = object.keys();
    while (keys.hasNext())
      actual.add(keys.next());
    if (!actual.equals(UniqueSet.of(names)))
      throw new JSONException("unknown or missing fields");
  }

  private static long integer(JSONObject object, String key, long min, long max) throws JSONException
  {
    final Object value = object.get(key);
    if (!(value instanceof Integer) && !(value instanceof Long)
        || ((Number) value).longValue() < min || ((Number) value).longValue() > max)
      throw new JSONException("invalid integer");
    return ((Number) value).longValue();
  }

  private static long timestamp(String value) throws JSONException
  {
    try
    {
      if (value.length() > 40)
        throw new IllegalArgumentException();
      return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    }
    catch (IllegalArgumentException | DateTimeException | ArithmeticException e)
    {
      throw new JSONException("invalid time");
    }
  }

  private static void uuid(String value) throws JSONException
  {
    if (!UUID.fromString(value).toString().equals(value))
      throw new JSONException("invalid id");
  }

  private long wallMs()
  {
    return mClock.wallTime().toInstant().toEpochMilli();
  }

  private void changed()
  {
    // Coalesces notifications, so several changes before the task runs produce one listener call.
    if (!mClosed && mNotification == null)
      mNotification = mClock.schedule(0, () ->
      {
        mNotification = null;
        if (!mClosed)
          mChanged.run();
      });
  }

  private void cancelRequests()
  {
    if (mUpload != null)
      mUpload.cancel();
    if (mConfig != null)
      mConfig.cancel();
    if (mTimer != null)
      mTimer.cancel();
    mUpload = null;
    mConfig = null;
    mTimer = null;
    // Clearing these flags lets the next refresh or upload start at once.
    mSending = false;
    mRefreshing = false;
  }

  public String summary(StoryTexts texts)
  {
    // CONFIGURING and DISABLED share one text.
    final int text = switch (state())
    {
      case OFF -> R.string.stories_diagnostics_off;
      case CONFIGURING, DISABLED -> R.string.stories_diagnostics_server_disabled;
      case READY -> R.string.stories_diagnostics_on;
      case PENDING -> R.string.stories_diagnostics_pending;
      case SENDING -> R.string.stories_diagnostics_sending;
      case RETRYING -> R.string.stories_diagnostics_upload_failed;
      case STORAGE_ERROR -> R.string.stories_diagnostics_storage_failed;
      case REJECTED -> R.string.stories_diagnostics_failed;
    };
    return texts.get(text) + "\n"
        + texts.get(R.string.stories_diagnostics_pending_count, pending()) + "\n"
        + texts.get(R.string.stories_diagnostics_dropped_count, mDropped);
  }

  /**
   * monotonic is the raw clock reading at capture. horizonDays is mutable so expire can shrink it.
   */
  private static final class Pending
  {
    final JSONObject event;
    final long wall, monotonic, serverCaptured;
    final String process;
    int horizonDays;

    Pending(JSONObject event, long wall, long monotonic, String process, long serverCaptured, int horizonDays)
    {
      this.event = event;
      this.wall = wall;
      this.monotonic = monotonic;
      this.process = process;
      this.serverCaptured = serverCaptured;
      this.horizonDays = horizonDays;
    }
  }

  public final class Media
  {
    private final String key, generation, attempt;
    private final int segment;

    Media(StorySegment segment, String attempt)
    {
      key = segment.mStoryKey;
      generation = segment.mGeneratedAt;
      this.segment = segment.mIndex;
      this.attempt = attempt;
    }

    public void audio(String type, String reason, long position, Long duration)
    {
      // Negative playback positions are clamped to 0.
      capture(this, type, reason, Math.max(0, position), duration, null, null);
    }
  }

  /**
   * Keeps the HTTP status and byte count across observer callbacks. terminal lets only the first
   * of cancelled, ready, error or stale() emit an event, while stale(bytes, time) can emit any
   * number of times.
   */
  public final class Delivery implements StoryTransport.MediaObserver
  {
    private final Media media;
    private Integer status;
    /**
     * Last byte count reported; stale() reuses it.
     */
    long bytes;
    private boolean terminal;

    private Delivery(Media media)
    {
      this.media = media;
    }

    public void cache(boolean hit, long bytes)
    {
      emit(hit ? "cache_hit" : "cache_miss", "none", bytes);
    }

    @Override
    public StoryTransport.MediaTime observedAt()
    {
      return new StoryTransport.MediaTime(mClock.nowMs(), mClock.wallTime());
    }

    @Override
    public void requested(StoryTransport.MediaTime time)
    {
      emit("fetch_request", "none", 0, time);
    }

    @Override
    public void firstByte(int status, long bytes, StoryTransport.MediaTime time)
    {
      this.status = status;
      emit("fetch_first_byte", "none", bytes, time);
    }

    @Override
    public void received(int status, long bytes)
    {
      // received stores null for a status outside 100..599, while firstByte stores the status as
      // given.
      this.status = status >= 100 && status <= 599 ? status : null;
      this.bytes = bytes;
    }

    @Override
    public void cancelled(long bytes, StoryTransport.MediaTime time)
    {
      if (!terminal)
      {
        terminal = true;
        emit("fetch_cancel", "cancelled", bytes, time);
      }
    }

    @Override
    public void stale(long bytes, StoryTransport.MediaTime time)
    {
      emit("fetch_stale", "stale", bytes, time);
    }

    public void ready(long bytes)
    {
      finish("fetch_ready", "completed", bytes);
    }

    public void error(String reason, long bytes)
    {
      finish("fetch_error", reason, bytes);
    }

    public void stale()
    {
      finish("fetch_stale", "context_change", bytes);
    }

    private void finish(String type, String reason, long bytes)
    {
      if (terminal)
        return;
      terminal = true;
      emit(type, reason, bytes);
    }

    private void emit(String type, String reason, long bytes)
    {
      emit(type, reason, bytes, observedAt());
    }

    private void emit(String type, String reason, long bytes, StoryTransport.MediaTime time)
    {
      // Negative counts are clamped to 0 before being stored and sent.
      this.bytes = Math.max(0, bytes);
      capture(media, type, reason, null, null, this.bytes, status, time);
    }
  }
}
