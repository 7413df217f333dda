/*
 * Keeps stories on disk under one root: story JSON in "stories", segment audio in
 * "audio/<story>/<generation>/<index>.mp3", and a properties file mapping each place to a story
 * key. restore reads that mapping back and records which ready generations are saved, while keep
 * writes new story JSON, deletes the other unpinned generations' audio and replaces the mapping
 * through a staging file. Audio enters in steps: stageAudio writes a temp file, then
 * AudioAdmission.publish renames it into place under owner and pending markers, accept makes room
 * and writes the grant, and close removes whatever was not accepted. clear bumps mWriteEpoch, so
 * every admission created before it then fails publish or is refused by accept.
 */
package app.quadetix.stories;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.stories.StorySegment;
import app.quadetix.sdk.stories.StoryToKeep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

public final class StoryCache
{
  public final File mStoriesRoot;
  public final File mAudioRoot;
  public final File mPlacesFile;
  /**
   * Byte limit for files collected by audioFiles; makeRoom enforces it, and marker and .tmp files
   * do not count toward it.
   */
  public final long mMaxAudioBytes;

  public final Properties mPlaces = new Properties();

  /**
   * Makes readPlaces load the file at most once; clear sets it so the emptied map counts as
   * loaded.
   */
  public boolean mPlacesRead;
  /**
   * Story key to the generated_at of its saved story; hasSavedSegment needs an exact match, and a
   * missing key never matches.
   */
  public final Map mSavedGenerations = new HashMap();
  /**
   * Holds generation directories, not files; membership is tested with each audio file's parent
   * directory.
   */
  public final Set mPinned = new HashSet();
  /**
   * Bumped by clear; each AudioAdmission copies it at creation and compares it before publishing
   * or accepting.
   */
  public long mWriteEpoch;

  public StoryCache(@NonNull File root, long maxAudioBytes)
  {
    mStoriesRoot = new File(root, "stories");
    mAudioRoot = new File(root, "audio");
    mPlacesFile = new File(root, "places.properties");
    mMaxAudioBytes = maxAudioBytes;
  }

  /** Protects the audio of these story generations from being trimmed or replaced. */
  public void pin(@NonNull StoryToKeep[] stories)
  {
    // Index 0 and the empty text only serve to build a path; getParentFile yields the generation
    // directory, which is the same for every index.
    for (StoryToKeep story : stories)
      mPinned.add(audioFile(new StorySegment(story.mStoryKey, story.mGeneratedAt, 0, "")).getParentFile());
  }

  public void unpinAll() { mPinned.clear(); }

  /** True when the story and the audio of this exact generation are saved. */
  public boolean hasSavedSegment(@NonNull StorySegment segment)
  {
    return segment.mGeneratedAt.equals(mSavedGenerations.get(segment.mStoryKey))
        && mPlacesFile.isFile()
        && storyFile(segment.mStoryKey).isFile()
        && hasAudio(segment);
  }

  /**
   * Walks by code point, so a surrogate pair is one character; anything but a letter, digit, '-'
   * or '_' becomes one underscore, e.g. "2024.a b" gives "2024_a_b".
   */
  public static String fileName(String value)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i)))
    {
      int character = value.codePointAt(i);
      if (Character.isLetterOrDigit(character) || character == '-' || character == '_')
        builder.appendCodePoint(character);
      else
        builder.append('_');
    }
    return builder.toString();
  }

  public File storyFile(String storyKey) { return new File(mStoriesRoot, fileName(storyKey) + ".json"); }

  public File audioFile(StorySegment segment)
  {
    return new File(new File(new File(mAudioRoot, fileName(segment.mStoryKey)),
                             fileName(segment.mGeneratedAt)), segment.mIndex + ".mp3");
  }

  public void readPlaces() throws IOException
  {
    if (mPlacesRead)
      return;
    if (mPlacesFile.exists())
      try (InputStream input = new FileInputStream(mPlacesFile))
      {
        mPlaces.load(input);
      }
    mPlacesRead = true;
  }

  public void restore(Restorer restorer) throws IOException
  {
    readPlaces();
    // Each place's story file is passed to the restorer as raw bytes even when it is not valid
    // JSON; places whose file is missing are skipped. Only a "ready" story with generated_at is
    // recorded as a saved generation.
    for (String place : mPlaces.stringPropertyNames())
    {
      File file = storyFile(mPlaces.getProperty(place));
      if (!file.exists())
        continue;
      byte[] json = read(file);
      restorer.restore(json, place);
      try
      {
        JSONObject story = new JSONObject(new String(json, StandardCharsets.UTF_8));
        if ("ready".equals(story.optString("status")) && story.has("generated_at"))
          mSavedGenerations.put(mPlaces.getProperty(place), story.getString("generated_at"));
      }
      catch (JSONException ignored)
      {
      }
    }
  }

  public void keep(@NonNull StoryToKeep[] stories) throws IOException
  {
    // An empty array returns before any directory or file is touched.
    if (stories.length == 0)
      return;
    // These keys are dropped first and re-added only at the end, so a failure partway leaves them
    // unrecorded and hasSavedSegment false for them.
    for (StoryToKeep story : stories)
      mSavedGenerations.remove(story.mStoryKey);
    readPlaces();
    require(mStoriesRoot);
    // Edits go to a copy; mPlaces changes only after the new file has been renamed into place.
    Properties updated = new Properties();
    updated.putAll(mPlaces);
    for (StoryToKeep story : stories)
    {
      updated.setProperty(story.mPlaceIdentity, story.mStoryKey);
      write(storyFile(story.mStoryKey), story.mJson);

      String generation = fileName(story.mGeneratedAt);
      // Every other generation directory of this story is deleted unless pinned; listFiles gives
      // null when the story has no audio directory yet.
      File[] files = new File(mAudioRoot, fileName(story.mStoryKey)).listFiles();
      if (files != null)
        for (File file : files)
          if (!file.getName().equals(generation) && !mPinned.contains(file))
            delete(file);
    }

    // The whole mapping is written to a .tmp file, then renamed over places.properties.
    File staging = new File(mPlacesFile.getPath() + ".tmp");
    try (OutputStream output = new FileOutputStream(staging))
    {
      updated.store(output, null);
    }
    rename(staging, mPlacesFile);
    mPlaces.clear();
    mPlaces.putAll(updated);
    for (StoryToKeep story : stories)
      mSavedGenerations.put(story.mStoryKey, story.mGeneratedAt);
  }

  /**
   * Marks a published file not yet accepted; while it exists isSaved is false.
   */
  public static File pendingAdmission(@NonNull File file) { return new File(file.getPath() + ".pending"); }

  /**
   * Holds the temp-file name of the admission that published the file.
   */
  public static File admissionOwner(@NonNull File file) { return new File(file.getPath() + ".owner"); }

  /**
   * Written by accept with the same temp-file name; for v1 files isSaved needs it equal to the
   * owner marker.
   */
  public static File savedGrant(@NonNull File file) { return new File(file.getPath() + ".accepted"); }

  /** True for a complete file; v1 files additionally need a grant that matches their owner. */
  public static boolean isSaved(@NonNull File file)
  {
    // Example: "3.mp3" counts as saved whenever it exists without a pending marker, while
    // "3.v1.mp3" also needs grant and owner markers with identical bytes.
    if (!file.isFile() || pendingAdmission(file).exists())
      return false;
    if (!file.getName().endsWith(".v1.mp3"))
      return true;
    try
    {
      return savedGrant(file).isFile()
          && admissionOwner(file).isFile()
          && Arrays.equals(read(savedGrant(file)), read(admissionOwner(file)));
    }
    catch (IOException ignored)
    {
      return false;
    }
  }

  /**
   * A saved plain "<index>.mp3" wins; otherwise the "<index>.v1.mp3" path is returned whether or
   * not it exists, which is where stageAudio publishes.
   */
  public File resolvedAudioFile(@NonNull StorySegment segment)
  {
    File file = audioFile(segment);
    if (isSaved(file))
      return file;
    return new File(file.getParentFile(), segment.mIndex + ".v1.mp3");
  }

  @Nullable
  public File audio(@NonNull StorySegment segment, @Nullable StoryDiagnostics.Delivery diagnostics)
  {
    // Diagnostics get the hit and its size, or 0 on a miss. Touching the modification time moves a
    // hit to the back of makeRoom's least-recently-used order.
    File file = resolvedAudioFile(segment);
    boolean hit = isSaved(file);
    if (diagnostics != null)
      diagnostics.cache(hit, hit ? file.length() : 0);
    if (!hit)
      return null;
    file.setLastModified(System.currentTimeMillis());
    return file;
  }

  public boolean hasAudio(@NonNull StorySegment segment) { return isSaved(resolvedAudioFile(segment)); }

  public AudioAdmission stageAudio(@NonNull byte[] audio, @NonNull StorySegment segment) throws IOException
  {
    // Both the plain and the resolved name may carry a leftover .tmp from write, so both are
    // removed.
    File file = resolvedAudioFile(segment);
    // Remove temporary files left by earlier interrupted writes.
    delete(new File(audioFile(segment).getPath() + ".tmp"));
    delete(new File(file.getPath() + ".tmp"));
    // Without trimming, this only refuses when pinned files alone exceed the limit; nothing is
    // trimmed here.
    makeRoom(file, audio.length, false);
    require(file.getParentFile());
    // createTempFile gives each admission a unique name; that name later fills the owner marker
    // and the grant and identifies the producer.
    File staging = File.createTempFile("audio-", ".tmp", file.getParentFile());
    try (OutputStream output = new FileOutputStream(staging))
    {
      output.write(audio);
    }
    catch (IOException failure)
    {
      try
      {
        delete(staging);
      }
      catch (IOException cleanupFailure)
      {
        failure.addSuppressed(cleanupFailure);
      }
      throw failure;
    }
    return new AudioAdmission(file, staging);
  }

  /** Staged audio that becomes saved only once it is published and accepted. */
  public final class AudioAdmission implements AutoCloseable
  {
    public final File mFile;
    public final File mTemporary;
    /**
     * Copied at construction, so an admission is tied to the cache state it was staged in.
     */
    public final long mEpoch = mWriteEpoch;
    /**
     * True only when this admission renamed its own bytes into place; false when publish found an
     * already saved file.
     */
    public boolean mPublished;
    public boolean mAccepted;

    public AudioAdmission(File file, File temporary)
    {
      mFile = file;
      mTemporary = temporary;
    }

    @NonNull
    public File publish() throws IOException
    {
      // An admission staged before clear cannot write into the cleared cache.
      if (mEpoch != mWriteEpoch)
        throw new IOException("Audio admission predates cache clearing");
      File pending = pendingAdmission(mFile);
      // A saved file is reused; otherwise the staged bytes are published under owner and pending markers.
      if (!isSaved(mFile))
      {
        // The old grant goes before the owner and pending markers are written, and pending exists
        // before the rename, so isSaved reports false for the new bytes until accept.
        byte[] owner = mTemporary.getName().getBytes(StandardCharsets.UTF_8);
        delete(savedGrant(mFile));
        write(admissionOwner(mFile), owner);
        write(pending, owner);
        // After the rename the temp file is gone, but its name stays this admission's identity in
        // the markers.
        rename(mTemporary, mFile);
        mPublished = true;
      }
      return mFile;
    }

    /**
     * False when the owner marker is missing or another admission's publish has replaced its
     * content.
     */
    public boolean ownsPublication() throws IOException
    {
      File owner = admissionOwner(mFile);
      return owner.isFile()
          && mTemporary.getName().equals(new String(read(owner), StandardCharsets.UTF_8));
    }

    /**
     * The supplier lets the caller refuse, e.g. when the audio is no longer wanted; it and the
     * epoch are checked before and after making room. An unpublished admission, whose file was
     * already saved, only passes these checks and is marked accepted.
     */
    public boolean accept(@NonNull BooleanSupplier current) throws IOException
    {
      if (mEpoch != mWriteEpoch || !current.getAsBoolean() || mEpoch != mWriteEpoch)
        return false;
      if (mPublished)
      {
        // Another producer published the same file after this admission.
        if (!ownsPublication())
          throw new IOException("Audio admission was superseded by another producer");
        // Trims other unpinned files, with this file's length as the incoming size; throws when
        // pinned audio alone would exceed the limit.
        makeRoom(mFile, mFile.length(), true);
        delete(pendingAdmission(mFile));
      }
      // Check again: the cache may have been cleared while room was being made.
      if (mEpoch != mWriteEpoch || !current.getAsBoolean() || mEpoch != mWriteEpoch)
        return false;
      // The grant marks the published file as saved.
      if (mPublished)
        write(savedGrant(mFile), mTemporary.getName().getBytes(StandardCharsets.UTF_8));
      mAccepted = true;
      return true;
    }

    @Override
    public void close() throws IOException
    {
      // Deleting the temp file does nothing after a successful publish, since delete only fails if
      // the target still exists. A published but unaccepted file is removed with its markers only
      // while this admission still owns it, so a later producer's file survives.
      delete(mTemporary);
      if (!mAccepted && mPublished && ownsPublication())
      {
        delete(mFile);
        delete(pendingAdmission(mFile));
        delete(savedGrant(mFile));
        delete(admissionOwner(mFile));
      }
    }
  }

  /**
   * Measures the parent root, so story JSON, the places file, audio and marker files all count.
   */
  public long storageBytes() throws IOException { return storageBytes(mStoriesRoot.getParentFile()); }

  public static boolean isLink(File file) throws IOException
  {
    // Compares the path resolved only through its parent with the fully resolved path; they differ
    // when the final component is a symbolic link.
    return !new File(file.getParentFile().getCanonicalFile(), file.getName()).equals(file.getCanonicalFile());
  }

  public static long storageBytes(File path) throws IOException
  {
    // A link is never descended into; only its length() is added.
    if (isLink(path))
      return path.length();
    if (!path.exists())
      return 0;
    if (!path.isDirectory())
      return path.length();
    File[] files = path.listFiles();
    // An unreadable directory fails the measurement instead of counting as zero.
    if (files == null)
      throw new IOException("Cannot measure story cache directory");
    long bytes = 0;
    for (File file : files)
      bytes += storageBytes(file);
    return bytes;
  }

  /** Invalidates pending admissions and deletes the cache root without following symbolic links. */
  public void clear() throws IOException
  {
    // The epoch is bumped and memory state reset before any file is deleted, so if deletion
    // throws, the maps still stay empty and older admissions stay invalid.
    mWriteEpoch++;
    mPlaces.clear();
    mPlacesRead = true;
    mSavedGenerations.clear();
    mPinned.clear();
    clearFiles(mStoriesRoot.getParentFile());
  }

  public static void clearFiles(File path) throws IOException
  {
    if (!path.exists() && !isLink(path))
      return;
    IOException failure = null;
    // Links are deleted themselves, never descended into. A child failure does not stop the other
    // children or the directory's own deletion; the first failure is thrown with the rest
    // suppressed.
    if (path.isDirectory() && !isLink(path))
    {
      File[] files = path.listFiles();
      if (files == null)
        failure = new IOException("Cannot read story cache directory");
      else
        for (File file : files)
          try
          {
            clearFiles(file);
          }
          catch (IOException childFailure)
          {
            if (failure == null)
              failure = childFailure;
            else
              failure.addSuppressed(childFailure);
          }
    }
    if (!path.delete())
    {
      IOException deleteFailure = new IOException("Cannot delete story cache entry");
      if (failure == null)
        failure = deleteFailure;
      else
        failure.addSuppressed(deleteFailure);
    }
    if (failure != null)
      throw failure;
  }

  @NonNull
  public Summary summary()
  {
    // Audio bytes are summed first, so an unreadable places file still reports them, with 0
    // stories.
    long audioBytes = 0;
    for (File file : (List<File>) audioFiles())
      audioBytes += file.length();
    try
    {
      readPlaces();
    }
    catch (IOException ignored)
    {
      return new Summary(0, audioBytes);
    }
    // Counts distinct story keys, so two places sharing one story count once.
    return new Summary(new java.util.HashSet<>(mPlaces.values()).size(), audioBytes);
  }

  public List audioFiles()
  {
    List files = new ArrayList();
    collect(mAudioRoot, files);
    return files;
  }

  public static void collect(File directory, List files)
  {
    // An unreadable or missing directory adds nothing.
    File[] children = directory.listFiles();
    if (children == null)
      return;
    for (File child : children)
      if (child.isDirectory())
        collect(child, files);
      // Markers and staged .tmp files are no audio: another admission still owns a staged file.
      else if (!child.getName().matches(".*\\.(pending|owner|accepted|tmp)"))
        files.add(child);
  }

  /**
   * The target is left out of the totals because incomingBytes stands for it. Example with limit
   * 100: unpinned 70, pinned 20, incoming 30 gives 120 over the limit; pinned plus incoming is 50,
   * so no refusal, and with trim the oldest unpinned files go until 90 or less remain.
   */
  public void makeRoom(File target, long incomingBytes, boolean trim) throws IOException
  {
    // Pinned generations are never trimmed. If they alone exceed the limit, the new file is refused.
    List<File> files = audioFiles();
    long bytes = incomingBytes;
    long unpinnedBytes = 0;
    for (File file : files)
    {
      if (file.equals(target))
        continue;
      bytes += file.length();
      if (!mPinned.contains(file.getParentFile()))
        unpinnedBytes += file.length();
    }
    if (bytes <= mMaxAudioBytes)
      return;
    if (bytes - unpinnedBytes > mMaxAudioBytes)
      throw new IOException("Not enough room for the route within the story storage limit");
    if (!trim)
      return;

    // Trim least recently used unpinned files first, never the incoming one.
    Collections.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
    // Trim down to 90% of the limit to leave room for the following files.
    long target_bytes = mMaxAudioBytes * 9 / 10;
    for (File file : files)
    {
      if (bytes <= target_bytes)
        break;
      if (file.equals(target) || mPinned.contains(file.getParentFile()))
        continue;
      long length = file.length();
      // Markers go with the file so no orphan pending, grant or owner marker remains.
      delete(file);
      delete(pendingAdmission(file));
      delete(savedGrant(file));
      delete(admissionOwner(file));
      bytes -= length;
    }
  }

  public static void require(File directory) throws IOException
  {
    // An existing directory passes; otherwise creation must succeed or an IOException names the
    // directory.
    if (!directory.isDirectory() && !directory.mkdirs())
      StoryCacheErrors.fail("Cannot create ", directory);
  }

  public static byte[] read(File file) throws IOException
  {
    try (InputStream input = new FileInputStream(file))
    {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Reads to end of stream in 8 KB chunks; an empty file gives an empty array.
      for (int count; (count = input.read(buffer)) >= 0;)
        output.write(buffer, 0, count);
      return output.toByteArray();
    }
  }

  public static void write(File file, byte[] bytes) throws IOException
  {
    // Writes to "<name>.tmp" and renames, the same .tmp name stageAudio clears after an
    // interrupted write.
    File staging = new File(file.getPath() + ".tmp");
    try (OutputStream output = new FileOutputStream(staging))
    {
      output.write(bytes);
    }
    rename(staging, file);
  }

  public static void rename(File source, File target) throws IOException
  {
    if (!source.renameTo(target))
      StoryCacheErrors.fail("Cannot replace ", target);
  }

  public static void delete(File target) throws IOException
  {
    // Directories are emptied recursively first; a target that no longer exists is not an error.
    File[] files = target.listFiles();
    if (files != null)
      for (File file : files)
        delete(file);
    if (!target.delete() && target.exists())
      StoryCacheErrors.fail("Cannot delete ", target);
  }

  /**
   * Receives each restored story's raw JSON with the place key that maps to it.
   */
  public interface Restorer
  {
    void restore(@NonNull byte[] json, @NonNull String placeKey);
  }

  /**
   * Story count and audio byte total reported by summary.
   */
  public static final class Summary
  {
    public final int mStories;
    public final long mAudioBytes;

    public Summary(int stories, long audioBytes)
    {
      mStories = stories;
      mAudioBytes = audioBytes;
    }
  }
}
