/*
 * Checks StoryCache's two-step audio admission and its kept stories in a temporary folder. Audio
 * is staged, then published to a file, then accepted. Closing an admission without accept removes
 * what it published, and accepting can evict older audio to stay within the byte limit given to
 * the constructor. Stories stored with keep are read back by a fresh cache over the same folder
 * through restore.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.quadetix.sdk.stories.StorySegment;
import app.quadetix.sdk.stories.StoryToKeep;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryCacheTest
{
  @Rule
  public TemporaryFolder mFolder = new TemporaryFolder();

  static final String KEY = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
  static final String AT = "2026-12-16T10:00:00+03:00";

  @Test
  public void stagedAudioCountsOnlyOnceAcceptedAndKeptStoriesComeBack() throws Exception
  {
    // A 1 MiB limit leaves room for everything this test writes, so eviction plays no part.
    final StoryCache cache = new StoryCache(mFolder.getRoot(), 1024 * 1024);
    final StorySegment segment = new StorySegment(KEY, AT, 0, "/audio/0");

    try (StoryCache.AudioAdmission dropped = cache.stageAudio(new byte[] {1, 2, 3}, segment))
    {
      // The file is published but not accepted, and hasAudio is already false inside the block.
      dropped.publish();
      assertFalse(cache.hasAudio(segment));
    }
    // Closing without accepting rolls the published file back.
    assertNull(cache.audio(segment, null));

    try (StoryCache.AudioAdmission admission = cache.stageAudio(new byte[] {1, 2, 3}, segment))
    {
      final File file = admission.publish();
      // accept runs the given check, which here always answers true, and returns true once the
      // audio is admitted.
      assertTrue(admission.accept(() -> true));
      assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
    }
    assertTrue(cache.hasAudio(segment));

    final byte[] json = ("{\"status\":\"ready\",\"generated_at\":\"" + AT + "\"}").getBytes(StandardCharsets.UTF_8);
    // keep stores the story's JSON under its key, generation and place; afterwards hasSavedSegment
    // holds for a segment with the same key.
    cache.keep(new StoryToKeep[] {new StoryToKeep(KEY, AT, "place-1", json)});
    assertTrue(cache.hasSavedSegment(segment));

    // A new cache over the same folder restores the kept story with its generation.
    final StoryCache restored = new StoryCache(mFolder.getRoot(), 1024 * 1024);
    final Map<String, byte[]> seen = new HashMap<>();
    // restore passes each kept story to the callback as its JSON and place; they are collected
    // here by place.
    restored.restore((json2, place) -> seen.put(place, json2));
    assertArrayEquals(json, seen.get("place-1"));
    assertEquals(AT, restored.mSavedGenerations.get(KEY));
    assertTrue(restored.hasSavedSegment(segment));
  }

  @Test
  public void acceptingOneAdmissionLeavesAnotherStagedFileToPublish() throws Exception
  {
    // With a 100-byte limit, two 60-byte files (120 bytes) cannot both stay, so accepting the
    // second must evict the first.
    final StoryCache cache = new StoryCache(mFolder.getRoot(), 100);
    final StorySegment first = new StorySegment(KEY, AT, 0, "/audio/0");
    final StorySegment second = new StorySegment(KEY, AT, 1, "/audio/1");
    try (StoryCache.AudioAdmission one = cache.stageAudio(new byte[60], first);
         StoryCache.AudioAdmission two = cache.stageAudio(new byte[60], second))
    {
      one.publish();
      assertTrue(one.accept(() -> true));
      // Room for the second is made when it is accepted: the first, older one goes.
      two.publish();
      assertTrue(two.accept(() -> true));
    }
    assertTrue(cache.hasAudio(second));
    assertFalse(cache.hasAudio(first));
  }
}
