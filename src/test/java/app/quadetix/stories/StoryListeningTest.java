/*
 * Checks StoryListening's daily count of seconds listened and its queue of reports. A policy
 * response sets the day's limit. played adds a segment's seconds once and sends a report, and a
 * failed report stays queued while a refused one is dropped. Queued reports are saved to a file
 * and restored after a restart. A file that cannot be read makes restore throw IOException, blocks
 * saved playback and is left untouched by later plays.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.quadetix.sdk.stories.StorySegment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The daily listening count that the allowance rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoryListeningTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  private final TestClock mClock = new TestClock("2026-12-16T09:00:00+03:00");
  private final RecordingTransport mTransport = new RecordingTransport();

  private StoryListening listening(File file)
  {
    // The error reader treats any 2xx code as success and otherwise gives "HTTP " and the code;
    // the listener ignores every event because the tests read the state directly.
    return new StoryListening(mTransport, mClock, (code, body) -> code / 100 == 2 ? null : "HTTP " + code, file,
        RuntimeEnvironment.getApplication()::getString, new StoryListening.Listener()
        {
          @Override
          public void onAllowanceChanged() {}

          @Override
          public void onListeningProblem(String problem) {}

          @Override
          public void onPersistenceProblemChanged() {}
        });
  }

  static StorySegment segment(int index)
  {
    return new StorySegment(StoryCacheTest.KEY, StoryCacheTest.AT, index, "/audio/" + index);
  }

  @Test
  public void unsentSecondsCountTodayAndOnlyARefusedBatchIsDropped() throws Exception
  {
    final StoryListening listening = listening(mFolder.newFile());
    final JSONObject policy = StoryPolicyTest.response();
    // A paid policy with a 10-second limit and 0 used: 6 seconds leave it open, and adding 5 more
    // (11 in all) makes isSpent true.
    policy.getJSONObject("policy").put("mode", "paid").put("free_daily_seconds", 10);
    policy.getJSONObject("allowance").put("limited", true).put("limit_s", 10).put("used_s", 0);
    listening.takeResponse(policy.toString().getBytes());

    listening.played(segment(0), mClock.wallTime(), 6);
    // Playing segment 0 again adds nothing, so used stays at 6.
    listening.played(segment(0), mClock.wallTime(), 6);
    assertEquals(6, listening.today().mUsedSeconds, 0);
    assertFalse(listening.isSpent());
    // A 503 is a server failure, so the report stays queued.
    mTransport.mSent.get(0).onAnswer(503, new byte[0], null);
    assertTrue(listening.hasReports());

    listening.played(segment(1), mClock.wallTime(), 5);
    assertTrue(listening.isSpent());
    assertEquals(2, mTransport.mSent.size());
    // A 400 is a refusal, so the queued reports are dropped.
    mTransport.mSent.get(1).onAnswer(400, "{\"message\": \"Bad report\"}".getBytes(), null);
    assertFalse(listening.hasReports());
  }

  @Test
  public void unsentReportsOutliveARestartAndABrokenFileIsNeverOverwritten() throws Exception
  {
    final File file = new File(mFolder.getRoot(), "listening.json");
    // One instance writes the report and a second instance over the same file reads it, with no
    // answer ever given to the first send.
    listening(file).played(segment(0), mClock.wallTime(), 6);

    final StoryListening restarted = listening(file);
    restarted.restore();
    assertTrue(restarted.hasReports());

    Files.write(file.toPath(), "{broken".getBytes());
    final StoryListening broken = listening(file);
    assertThrows(IOException.class, broken::restore);
    assertNotNull(broken.persistenceProblem());
    assertFalse(broken.canPlaySaved());
    // Playing after a failed restore still counts the seconds but never rewrites the broken file.
    broken.played(segment(1), mClock.wallTime(), 5);
    assertEquals("{broken", new String(Files.readAllBytes(file.toPath())));
  }
}
