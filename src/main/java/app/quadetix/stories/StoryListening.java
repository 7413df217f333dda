package app.quadetix.stories;

import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.stories.StoryAllowance;
import app.quadetix.sdk.stories.StorySegment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Keeps the played fragments, the server's policy and the daily allowance on
// disk, and reports the played fragments to the server.
public final class StoryListening
{
  public interface Listener
  {
    // The reported fragments were accepted and the allowance may have changed.
    void onAllowanceChanged();

    // The played fragments could not be reported.
    void onListeningProblem(String problem);

    // The persistence problem appeared or went away.
    void onPersistenceProblemChanged();
  }

  public enum Response
  {
    // The response carries no policy.
    ABSENT,
    // The policy is newer than the known one and is taken.
    ACCEPTED,
    // The policy is not newer than the known one.
    SUPERSEDED,
  }

  public static final class Report
  {
    public final String mStory;
    public final int mSegment;
    public final OffsetDateTime mAt;
    public final double mSeconds;
    public final String mGeneratedAt;

    public Report(String story, int segment, OffsetDateTime at, double seconds, String generatedAt)
    {
      mStory = story;
      mSegment = segment;
      mAt = at;
      mSeconds = seconds;
      mGeneratedAt = generatedAt;
    }

    // A report is one per fragment and per day.
    public boolean isTheSameOnTheSameDay(Report other)
    {
      // Days are compared in each report's own offset, not the device zone.
      return mStory.equals(other.mStory) && mSegment == other.mSegment
             && mGeneratedAt.equals(other.mGeneratedAt) && mAt.toLocalDate().equals(other.mAt.toLocalDate());
    }

    public JSONObject json() throws JSONException
    {
      return new JSONObject()
          .put("story", mStory)
          .put("segment", mSegment)
          .put("at", mAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
          .put("seconds", mSeconds)
          .put("generated_at", mGeneratedAt);
    }

    public static Report of(JSONObject json) throws JSONException
    {
      try
      {
        return new Report(json.getString("story"), json.getInt("segment"), OffsetDateTime.parse(json.getString("at")),
                          json.getDouble("seconds"), json.getString("generated_at"));
      }
      catch (DateTimeParseException e)
      {
        // A bad moment is rethrown as JSONException, so restore() handles it like any other broken
        // entry.
        throw new JSONException("A played fragment has no moment: " + e.getMessage());
      }
    }
  }

  public interface ServerErrors
  {
    // What the server would say - or null if it says nothing;
    String of(int code, byte[] body);
  }

  // The most fragments sent in one request.
  private static final int MAX_REPORTS_PER_REQUEST = 1000;

  public final StoryTransport mTransport;
  public final StoryClock mClock;
  public final ServerErrors mErrors;
  public final File mFile;
  public final StoryTexts mTexts;
  public final Listener mListener;

  /**
   * Keys are "story:segment" for the fragments the server counted on mAllowanceDay.
   */
  public final Set<String> mReported = new HashSet<>();
  public final List<Report> mReports = new ArrayList<>();

  public String mRestoreProblem; // while set, nothing is saved;
  public String mPersistenceProblem; // the text of the last restore or save failure;
  public StoryPolicy mPolicy;
  public StoryAllowance mAllowance;
  public LocalDate mAllowanceDay;
  // Reports in flight; no second request is sent while it is set.
  public int mSending;
  // The day and the limit at which the audio was capped.
  public LocalDate mCappedDay;
  public double mCappedLimitSeconds;

  public StoryListening(StoryTransport transport, StoryClock clock, ServerErrors errors, File file, StoryTexts texts,
                        Listener listener)
  {
    mTransport = transport;
    mClock = clock;
    mErrors = errors;
    mFile = file;
    mTexts = texts;
    mListener = listener;
  }

  public String persistenceProblem()
  {
    return mPersistenceProblem;
  }

  public StoryPolicy policy()
  {
    return mPolicy;
  }

  // Without a policy, saved stories may play unless the restore failed.
  public boolean canPlaySaved()
  {
    // With no policy, a failed restore blocks saved stories.
    return mPolicy != null ? mPolicy.canPlaySaved(mClock) : mRestoreProblem == null;
  }

  public boolean canFetchAudio()
  {
    return mPolicy != null && mPolicy.canFetchAudio(mClock);
  }

  public Response takeResponse(byte[] response) throws JSONException
  {
    final JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
    if (!json.has("policy"))
      return Response.ABSENT;
    final StoryPolicy policy = StoryPolicy.parse(json, mClock, null);
    // Only a newer policy replaces the known one.
    if (mPolicy != null && (policy.mVersion < mPolicy.mVersion
                            || (policy.mVersion == mPolicy.mVersion && !policy.mFetchedAt.isAfter(mPolicy.mFetchedAt))))
      return Response.SUPERSEDED;
    mPolicy = policy;
    mAllowance = policy.mAllowance;
    mAllowanceDay = policy.mAllowanceDay;
    // The fragments the server has already counted for the allowance day.
    mReported.clear();
    mReported.addAll(policy.mReported);
    save();
    return Response.ACCEPTED;
  }

  // Loads the allowance, the policy and the unsent reports; a broken file
  // stops any later saving.
  public void restore() throws IOException
  {
    // A missing file is a fresh start, not a problem.
    if (!mFile.exists())
      return;
    try
    {
      final JSONObject json = new JSONObject(new String(StoryCache.read(mFile), StandardCharsets.UTF_8));
      final JSONObject allowance = json.optJSONObject("allowance");
      if (allowance != null)
      {
        mAllowance = new StoryAllowance(allowance.getBoolean("limited"), allowance.getDouble("limit_s"),
                                        allowance.getDouble("used_s"));
        mAllowanceDay = LocalDate.parse(allowance.getString("day"));
        final JSONArray reported = allowance.optJSONArray("reported");
        if (reported != null)
        {
          for (int i = 0; i < reported.length(); i++)
            mReported.add(reported.getString(i));
        }
      }
      // Either key requires both. One without the other throws and counts as a broken file.
      if (json.has("access") || json.has("policy_received_at"))
        mPolicy = StoryPolicy.restore(json.getJSONObject("access"), mClock,
                                      Instant.parse(json.getString("policy_received_at")));
      final JSONArray played = json.getJSONArray("played");
      // Reports are collected first, so a bad entry leaves mReports untouched. The allowance and
      // policy may already be set by then.
      final List<Report> reports = new ArrayList<>();
      for (int i = 0; i < played.length(); i++)
        reports.add(Report.of(played.getJSONObject(i)));
      mReports.addAll(reports);
    }
    catch (IOException | JSONException | DateTimeParseException e)
    {
      // From here on, save() writes nothing, so the broken file is never overwritten.
      mRestoreProblem = StoryService.reasonOf(e);
      mPersistenceProblem = mTexts.get(R.string.stories_error_listening_not_restored, mRestoreProblem);
      throw new IOException(mRestoreProblem, e);
    }
  }

  // Records a played fragment once per day, saves it and reports it.
  public void played(StorySegment segment, ZonedDateTime at, double seconds)
  {
    final Report report = new Report(segment.mStoryKey, segment.mIndex,
                                     at.toOffsetDateTime().truncatedTo(ChronoUnit.SECONDS), seconds,
                                     segment.mGeneratedAt);
    for (Report old : mReports)
    {
      // A repeat on the same day is dropped without saving or sending.
      if (old.isTheSameOnTheSameDay(report))
        return;
    }
    mReports.add(report);
    save();
    report();
  }

  // Sends the oldest unsent reports, unless a request is already in flight.
  public void report()
  {
    if (mSending > 0)
      return;
    final int sending = Math.min(mReports.size(), MAX_REPORTS_PER_REQUEST);
    if (sending == 0)
      return;
    final byte[] body;
    try
    {
      final JSONArray played = new JSONArray();
      for (int i = 0; i < sending; i++)
        played.put(mReports.get(i).json());
      // JSONObject rejects NaN and infinite numbers, so such seconds end up as
      // IllegalStateException.
      body = new JSONObject().put("played", played).toString().getBytes(StandardCharsets.UTF_8);
    }
    catch (JSONException e)
    {
      throw new IllegalStateException(e);
    }
    // Set before sending. The callback clears it, and a null return means no request went out.
    mSending = sending;
    final StoryCancellable request = mTransport.send("POST", "/api/v1/listening", body, (code, response, error) -> {
      mSending = 0;
      // A failed delivery keeps the reports for the next attempt.
      if (error != null)
        return;
      final String problem = mErrors.of(code, response);
      // The server refused these reports for good: they are dropped.
      if (problem != null && code < 500)
      {
        // The batch is the first `sending` entries, because played() only appends.
        mReports.subList(0, sending).clear();
        save();
      }
      if (problem == null)
      {
        try
        {
          // A SUPERSEDED result still goes on. The check below decides whether the batch counts.
          takeResponse(response);
        }
        catch (JSONException e)
        {
          mListener.onListeningProblem(
              mTexts.get(R.string.stories_error_listening_not_reported, mTexts.get(R.string.stories_policy_unavailable)));
          return;
        }
        // The batch is dropped only when the response carries exactly the known policy, whose
        // allowance then includes it.
        final StoryAllowance allowance = allowanceForResponse(response);
        if (allowance == null)
        {
          mListener.onListeningProblem(
              mTexts.get(R.string.stories_error_listening_not_reported, mTexts.get(R.string.stories_policy_unavailable)));
          return;
        }
        mReports.subList(0, sending).clear();
        save();
        mListener.onAllowanceChanged();
        report(); // the next portion, if any
        return;
      }
      mListener.onListeningProblem(mTexts.get(R.string.stories_error_listening_not_reported, problem));
    });
    if (request == null)
      mSending = 0;
  }

  public boolean hasReports()
  {
    return !mReports.isEmpty();
  }

  // Remembers that the audio was capped today at the limit of the allowance.
  public void capAudio(StoryAllowance allowance)
  {
    mCappedDay = dayOfTheDevice();
    mCappedLimitSeconds = allowance.mLimitSeconds;
  }

  public boolean isAudioCapped()
  {
    final StoryAllowance allowance = mAllowance;
    // A new day or a changed limit lifts the cap.
    return mCappedDay != null && mCappedDay.equals(dayOfTheDevice()) && allowance != null && allowance.mLimited
           && allowance.mLimitSeconds == mCappedLimitSeconds;
  }

  // Whether today's listening, with the unsent reports, has used the whole limit.
  public boolean isSpent()
  {
    final StoryAllowance allowance = today();
    return allowance != null && allowance.mLimited && allowance.mUsedSeconds >= allowance.mLimitSeconds;
  }

  // Today's allowance with the reports the server has not counted yet.
  public StoryAllowance today()
  {
    return today(mAllowance);
  }

  @Nullable
  public final StoryAllowance today(@Nullable StoryAllowance allowance)
  {
    if (allowance == null)
      return null;
    final LocalDate day = dayOfTheDevice();
    // An allowance from another day starts today at 0 used seconds.
    double used = day.equals(mAllowanceDay) ? allowance.mUsedSeconds : 0;
    for (Report report : mReports)
    {
      // Only today's reports count.
      if (!report.mAt.toLocalDate().equals(day))
        continue;
      // Reports the server already counted for this allowance day are in its used seconds.
      if (!day.equals(mAllowanceDay) || !mReported.contains(report.mStory + ":" + report.mSegment))
        used += report.mSeconds;
    }
    return new StoryAllowance(allowance.mLimited, allowance.mLimitSeconds, used);
  }

  // The start of the device's next day.
  public ZonedDateTime resetsAt()
  {
    final ZonedDateTime now = mClock.wallTime();
    return now.toLocalDate().plusDays(1).atStartOfDay(now.getZone());
  }

  public final LocalDate dayOfTheDevice()
  {
    return mClock.wallTime().toLocalDate();
  }

  public final void save()
  {
    final byte[] bytes;
    try
    {
      // Listeners still hear of the restore problem, though nothing is written.
      if (mRestoreProblem != null)
      {
        mListener.onPersistenceProblemChanged();
        return;
      }
      final JSONObject json = new JSONObject();
      if (mPolicy != null)
        json.put("access", new JSONObject(mPolicy.mResponse))
            .put("policy_received_at", mPolicy.mReceivedAt.toString());
      // The allowance is kept only together with its day.
      if (mAllowance != null && mAllowanceDay != null)
      {
        json.put("allowance", new JSONObject()
            .put("day", mAllowanceDay.toString())
            .put("limited", mAllowance.mLimited)
            .put("limit_s", mAllowance.mLimitSeconds)
            .put("used_s", mAllowance.mUsedSeconds)
            .put("reported", new JSONArray(mReported)));
      }
      final JSONArray played = new JSONArray();
      for (Report report : mReports)
        played.put(report.json());
      json.put("played", played);
      bytes = json.toString().getBytes(StandardCharsets.UTF_8);
      final File parent = mFile.getParentFile();
      if (parent != null)
        StoryCache.require(parent);
      StoryCache.write(mFile, bytes);
    }
    catch (IOException | JSONException e)
    {
      mPersistenceProblem = mTexts.get(R.string.stories_error_listening_not_kept, StoryService.reasonOf(e));
      mListener.onPersistenceProblemChanged();
      return;
    }
    // Listeners are told on a failure, and on success only when a problem clears.
    final boolean wasProblem = mPersistenceProblem != null;
    mPersistenceProblem = null;
    if (wasProblem)
      mListener.onPersistenceProblemChanged();
  }

  public static boolean hasPolicy(byte[] response)
  {
    try
    {
      return new JSONObject(new String(response, StandardCharsets.UTF_8)).has("policy");
    }
    catch (JSONException e)
    {
      // A body that is not JSON counts as carrying no policy.
      return false;
    }
  }

  // The allowance of the known policy, but only when the response carries that
  // same policy.
  @Nullable
  public StoryAllowance allowanceForResponse(byte[] response)
  {
    if (!hasPolicy(response))
      return null;
    try
    {
      final StoryPolicy policy =
          StoryPolicy.parse(new JSONObject(new String(response, StandardCharsets.UTF_8)), mClock, null);
      // The version and fetch time must both equal the known policy's.
      return mPolicy != null && policy.mVersion == mPolicy.mVersion && policy.mFetchedAt.equals(mPolicy.mFetchedAt)
             ? mPolicy.mAllowance : null;
    }
    catch (JSONException e)
    {
      return null;
    }
  }
}
