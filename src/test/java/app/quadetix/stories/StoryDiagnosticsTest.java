/*
 * Checks the StoryDiagnostics upload cycle against a RecordingTransport on Robolectric's main
 * looper. Enabling first fetches the server config. Only a config with exactly the expected fields
 * and limits moves the state to READY; any other answer leaves it RETRYING and no events are kept.
 * Events queued through a Delivery go out as one batch after a delay. The batch leaves the outbox
 * only when the acknowledgement names every sent id exactly once across its accepted and duplicate
 * lists; otherwise the same body is resent after a longer wait each time.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.quadetix.sdk.stories.StorySegment;

import java.io.File;
import java.time.Duration;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the diagnostics upload rests on: the server's config, the event checks, the acknowledgement. */
@RunWith(RobolectricTestRunner.class)
public class StoryDiagnosticsTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private final RecordingTransport mTransport = new RecordingTransport();

  private StoryDiagnostics enabled()
  {
    // Each test builds its own instance on an outbox file in the temporary folder;
    // setEnabled(true) sends the first config request, which answer then replies to.
    final StoryDiagnostics diagnostics = new StoryDiagnostics(
        new File(mFolder.getRoot(), "diagnostics/outbox.json"), new HandlerStoryClock(), mTransport, () -> {});
    diagnostics.setEnabled(true);
    return diagnostics;
  }

  private static JSONObject config() throws Exception
  {
    // The READY assertions need exactly these fields and values; the first test shows that an
    // extra field, a missing server_time or a changed limit leaves the state RETRYING.
    return new JSONObject().put("schema_version", 1).put("status", "enabled").put("collection_enabled", true)
        .put("retention_days", 7).put("max_batch_events", 100).put("max_batch_bytes", 65536)
        .put("max_events_per_minute", 1000).put("server_time", now());
  }

  private static String now()
  {
    return ZonedDateTime.now().toOffsetDateTime().toString();
  }

  private void answer(int status, JSONObject body)
  {
    // Always answers the most recent request, so each call must follow the send it replies to.
    mTransport.mSent.get(mTransport.mSent.size() - 1).onAnswer(status, body.toString().getBytes(), null);
  }

  private void ack(JSONArray accepted, JSONArray duplicate) throws Exception
  {
    answer(200, new JSONObject().put("schema_version", 1).put("status", "accepted").put("server_time", now())
        .put("accepted_event_ids", accepted).put("duplicate_event_ids", duplicate));
  }

  private static void idle(long ms)
  {
    // Advances the main looper's clock so that posted delays, such as the batch send and the
    // backoff, run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static StorySegment segment(String key)
  {
    return new StorySegment(key, StoryCacheTest.AT, 0, "/audio/0");
  }

  @Test
  public void onlyAnExactConfigEnablesCollectionAndOnlyValidKeysAreKept() throws Exception
  {
    final StoryDiagnostics diagnostics = enabled();
    // The three wrong configs are an extra debug field, a missing server_time, and
    // max_batch_events of 200 instead of 100.
    final JSONObject[] wrong = {config().put("debug", true), config(), config().put("max_batch_events", 200)};
    wrong[1].remove("server_time");
    for (final JSONObject config : wrong)
    {
      answer(200, config);
      assertEquals(StoryDiagnostics.State.RETRYING, diagnostics.state());
      // While not READY, the event is not queued, so pending stays 0 even after a second of
      // idling.
      diagnostics.delivery(segment(StoryCacheTest.KEY)).cache(true, 10);
      idle(1000);
      assertEquals(0, diagnostics.pending());
      // refresh asks for the config again, so the next answer has a fresh request to reply to.
      diagnostics.refresh();
    }

    answer(200, config());
    assertEquals(StoryDiagnostics.State.READY, diagnostics.state());
    // An upper-case key moves the state to REJECTED, and the event is not kept.
    diagnostics.delivery(segment(StoryCacheTest.KEY.toUpperCase())).cache(true, 10);
    assertEquals(StoryDiagnostics.State.REJECTED, diagnostics.state());
    assertEquals(0, diagnostics.pending());
    // Only config requests went out; no event batch was ever sent in this test.
    for (final String path : mTransport.mPaths)
      assertEquals("GET /api/v1/diagnostics/config", path);
  }

  @Test
  public void aBatchLeavesTheOutboxOnlyWhenTheAckListsEachSentIdOnce() throws Exception
  {
    final StoryDiagnostics diagnostics = enabled();
    answer(200, config());
    final StoryDiagnostics.Delivery delivery = diagnostics.delivery(segment(StoryCacheTest.KEY));
    delivery.cache(false, 0);
    // The two calls queue two events, and the idle below sends both together in one POST.
    delivery.ready(2048);
    assertEquals(2, diagnostics.pending());
    idle(1000);
    assertEquals("POST /api/v1/diagnostics/events", mTransport.mPaths.get(mTransport.mPaths.size() - 1));
    final String body = new String(mTransport.mBodies.get(mTransport.mBodies.size() - 1));
    final JSONArray events = new JSONObject(body).getJSONArray("events");
    assertEquals(2, events.length());
    final String first = events.getJSONObject(0).getString("event_id");
    final String second = events.getJSONObject(1).getString("event_id");

    // One id missing, then one id repeated: the batch stays and the same batch is sent again after the backoff.
    ack(new JSONArray().put(first), new JSONArray());
    assertEquals(StoryDiagnostics.State.RETRYING, diagnostics.state());
    assertEquals(2, diagnostics.pending());
    idle(5_000);
    // Three bodies so far: the config request, the first POST and the resend after 5 seconds.
    assertEquals(3, mTransport.mBodies.size());
    assertEquals(body, new String(mTransport.mBodies.get(mTransport.mBodies.size() - 1)));
    // first appears in both lists, so it counts twice and the batch stays; the next resend comes
    // only after a further 10 seconds.
    ack(new JSONArray().put(first).put(second), new JSONArray().put(first));
    assertEquals(StoryDiagnostics.State.RETRYING, diagnostics.state());
    assertEquals(2, diagnostics.pending());
    idle(10_000);
    assertEquals(4, mTransport.mBodies.size());
    assertEquals(body, new String(mTransport.mBodies.get(mTransport.mBodies.size() - 1)));

    // Each sent id appears once across the two lists, which clears the outbox and returns the
    // state to READY.
    ack(new JSONArray().put(first), new JSONArray().put(second));
    assertEquals(StoryDiagnostics.State.READY, diagnostics.state());
    assertEquals(0, diagnostics.pending());
  }
}
