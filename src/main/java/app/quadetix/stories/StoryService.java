/*
 * Drives location-based story narration: location, route, map-focus and user events become engine
 * lookups, route registrations, audio prefetch and playback of one segment at a time, all within
 * the limits of the listening policy. Every transport answer passes through a wrapper that picks
 * up policy updates carried inside ordinary responses. Asynchronous work is guarded by generation
 * counters (hierarchy, path, focus, playback, prefetch, preparation, connectivity epoch, selected
 * intent). Each callback captures the counter it started under and does nothing once that counter
 * has moved. Only narrateNext assigns a segment to mPlayingSegment; playback ends through
 * fragmentEnded, stopPlayback or fail. Listeners are told about changes until the service is
 * closed.
 */
package app.quadetix.stories;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.stories.RouteStoriesToKeep;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryAllowance;
import app.quadetix.sdk.stories.StoryEngine;
import app.quadetix.sdk.stories.StoryPlan;
import app.quadetix.sdk.stories.StoryPlayerState;
import app.quadetix.sdk.stories.StoryRoutePreparation;
import app.quadetix.sdk.stories.StorySegment;
import app.quadetix.sdk.stories.StorySelectedLookup;
import app.quadetix.sdk.stories.StorySelectedPlayer;
import app.quadetix.sdk.stories.StoryToKeep;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/// Coordinates story narration, playback and the related server calls.
public final class StoryService
{
  /**
   * Notified through changed(), which loops over a copy of the list, so a listener may add or
   * remove listeners from inside its own callback.
   */
  public interface Listener
  {
    void onStoriesChanged();
  }

  /**
   * NAVIGATION marks a built navigation route, which blocks viewport focus and planner-predicted
   * paths; PREDICTED marks a path the planner extrapolated from course and speed; NONE means the
   * focus is a single point or nothing.
   */
  private enum PathKind
  {
    NONE,
    NAVIGATION,
    PREDICTED
  }

  /**
   * USER focus follows the device location or a point the planner chose; VIEWPORT focus comes from
   * a settled map pan and is revoked when the device moves fast or map following resumes.
   */
  private enum FocusSource
  {
    USER,
    VIEWPORT
  }

  /**
   * Record equality over verdict, story key and generatedAt lets the sent and sending sets treat
   * repeated reports of the same verdict on the same story version as one.
   */
  private record Complaint(@NonNull String verdict, @NonNull String storyKey, @NonNull String generatedAt) {}
  /**
   * A route registration body tagged with the path generation it was built for, so a late response
   * can be recognised as belonging to an abandoned path.
   */
  private static final class RouteRegistration
  {
    final long mGeneration;
    final byte[] mBody;

    RouteRegistration(long generation, byte[] body)
    {
      mGeneration = generation;
      mBody = body;
    }
  }

  /**
   * A wrapper around the transport given to the constructor; see the constructor for how responses
   * are inspected for policy before the caller's completion runs.
   */
  @NonNull private final StoryTransport mTransport;
  @NonNull private final StoryClock mClock;
  @NonNull private final StoryAudioPlaying mAudio;
  @NonNull private final StoryRemoteControl mRemote;
  @NonNull private final StoryEngine mEngine;
  @NonNull private final StoryCache mCache;
  @NonNull private final StorySettings mSettings;
  @NonNull private final StoryEmulation mEmulation;
  @NonNull private final StoryTexts mTexts;
  @NonNull private final StoryDiagnostics mDiagnostics;
  @NonNull private final StoryListening mListening;
  @NonNull private final List<Listener> mListeners = new ArrayList<>();
  /**
   * Complaints the server confirmed with 200 or 201; report() ignores any complaint already in
   * this set.
   */
  @NonNull private final Set<Complaint> mSentComplaints = new HashSet<>();
  /**
   * Complaints with a request in flight; Set.add returning false is what turns a duplicate report
   * into a no-op.
   */
  @NonNull private final Set<Complaint> mSendingComplaints = new HashSet<>();
  /**
   * Lookup sequence number mapped to its 8-second deadline timer; a non-empty map means a lookup
   * is still waiting, which isLoading reports as loading.
   */
  @NonNull private final Map<Long, StoryCancellable> mLookupDeadlines = new HashMap<>();
  /**
   * Segments of the current route page or preparation stretch that still lack audio;
   * fetchNextAudio drains it one download at a time.
   */
  @NonNull private final ArrayDeque<StorySegment> mPrefetchQueue = new ArrayDeque<>();
  private boolean mEmulating;
  private boolean mNarrating;
  private boolean mPrefetched;
  private boolean mCollectingRoute;
  /**
   * Index of the route point where the next preparation stretch starts; -1 means no further
   * stretch is requested in the current round.
   */
  private int mPreparationNextPoint = -1;
  private boolean mOffline;
  private boolean mStarted;
  private boolean mMapFollowing;
  private boolean mViewportFocus;
  /**
   * Whether automatic narration may play for the current focus; invalidatePathWork and
   * revokeMapFocusWork clear it, and a built route, a kept old route or a new point focus set it
   * again.
   */
  private boolean mPlaybackEligible = true;
  private boolean mHasLocation;
  private boolean mHasFocusPoint;
  private PathKind mPathKind = PathKind.NONE;
  @NonNull private FocusSource mFocusSource = FocusSource.USER;
  private double mLatitude;
  private double mLongitude;
  private double mFocusLatitude;
  private double mFocusLongitude;
  private double mSpeedMps;
  /**
   * -1 until the first location fix supplies an azimuth.
   */
  private double mCourseDeg = -1;
  private String mOfflineReason;
  private String mRouteStopProblem;
  @Nullable
  private Runnable mDetach;
  @Nullable
  private String mProblem;
  @Nullable
  private Complaint mProblemComplaint;
  @Nullable
  private StorySegment mPlayingSegment;
  @Nullable
  private StoryDiagnostics.Delivery mPlayingDelivery;
  @Nullable
  private StorySegment mExplicitPlayback;
  @Nullable
  private FeatureId mExplicitFeature;
  private ZonedDateTime mStartedAt;
  /**
   * Hierarchy generation; bumping it makes pending lookup results, polls and hierarchy refreshes
   * return without acting.
   */
  private int mGeneration;
  /**
   * Bumped by each cancelViewport; a token from reserveMapFocus stays valid only until the next
   * bump.
   */
  private long mFocusGeneration;
  /**
   * Bumped whenever the route or point focus is abandoned, so route collection, registration,
   * position and prefetch callbacks of the old path do nothing.
   */
  private long mPathGeneration;
  private long mPreparationGeneration;
  private long mServerReplacementGeneration;
  /**
   * Path generation of the registration whose rejection set mProblem, or -1 when mProblem did not
   * come from a registration.
   */
  private long mProblemRegistrationGeneration = -1;
  /**
   * Bumped by resetLookupConnectivity and clearStoryCache; lookup answers and deadlines from an
   * older epoch are ignored.
   */
  private long mConnectivityEpoch;
  /**
   * Highest lookup sequence whose answer or failure has been recorded; older sequences can no
   * longer change the offline state.
   */
  private long mLastConnectivityResult;
  private long mLookupSequence;
  private long mPlaybackGeneration;
  private long mPrefetchGeneration;
  private long mLastPrefetchAtMs;
  @Nullable
  private StoryCancellable mPolicyTimer;
  @Nullable
  private StoryCancellable mViewportTimer;
  private boolean mPolicyRefreshPending;
  @Nullable
  private StoryCancellable mPollTimer;
  @Nullable
  private StoryCancellable mAudioTask;
  @Nullable
  private StoryCancellable mPrefetchTask;
  @Nullable
  private StoryCancellable mPrefetchPageTask;
  private boolean mClosed;
  private boolean mClearingCache;
  /**
   * Set by clearStoryCache and cleared only by setNarrating(true), setPaused(false), playSelected
   * or prepareRoute; while set, lookups, narration, prefetch and preparation stay idle.
   */
  private boolean mCacheClearHold;
  /**
   * Set by resetPlayerPlayed so narrateNext does not resume on its own; cleared when the user
   * plays, moves, resumes or switches narration on.
   */
  private boolean mProgressResetHold;
  private boolean mHeldForTime;
  @Nullable
  private StoryCancellable mFreeAgainTimer;
  /**
   * Marks that one limited refusal was already let through while listening reports were pending;
   * see refusedOverTime.
   */
  private boolean mReportedForRefusal;
  private boolean mPreparing;
  private boolean mPreparationAskAgain;
  @Nullable
  private String mPreparationProblem;
  @Nullable
  private String mPolicyProblem;
  @Nullable
  private StoryCancellable mPreparationTask;
  @Nullable
  private StoryCancellable mPreparationTimer;
  @Nullable
  private RouteRegistration mWaitingRegistration;
  @Nullable
  private String mRouteRegistrationResidue;
  private boolean mRegistrationInFlight;
  /**
   * Set when narration is switched off without navigation or viewport focus; switching narration
   * back on then repeats the lookup, position and prefetch work.
   */
  private boolean mAutomaticWorkPaused;
  private boolean mNavigationTripEstablished;
  /**
   * The selected-play intent that was committed to the engine, so later lookup answers for the
   * same intent continue narration instead of committing again.
   */
  private long mCommittedSelectedIntent = -1;
  private boolean mHasSelectedPreview;
  private long mSelectedToken;
  @Nullable
  private FeatureId mSelectedFeature;
  private long mSelectedIntent;
  @Nullable
  private String mSelectedProblem;
  private boolean mSelectedLoading;
  @Nullable
  private StoryCancellable mSelectedTask;
  @Nullable
  private StoryCancellable mSelectedPoll;
  /**
   * Below this speed a device counts as still enough for map panning to take focus; at or above it
   * the focus returns to the user.
   */
  private static final double VIEWPORT_SPEED_MPS = 1.0;
  private static final double VIEWPORT_REFOCUS_METERS = 100.0;
  private static final double ROUTE_COLLECT_BEHIND_METERS = 200;
  private static final double ROUTE_COLLECT_AHEAD_METERS = 300;
  /**
   * Delay before re-running a lookup the engine still needs to poll, and between selected-story
   * polls.
   */
  private static final long POSITION_POLL_MS = 2_000;
  /**
   * Delay before retrying a lookup after a failure or an engine-reported problem.
   */
  private static final long RESULT_POLL_MS = 5_000;
  private static final long PREPARATION_ROUND_PAUSE_MS = 30_000;
  private static final long LOOKUP_DEADLINE_MS = 8_000;
  /**
   * Minimum gap between two non-forced route page prefetches.
   */
  private static final long PREFETCH_DEBOUNCE_MS = 30_000;
  /**
   * Number of route points covered by one route stories page request, both for prefetch and for
   * preparation stretches.
   */
  private static final int ROUTE_PAGE_POINTS = 150;

  /**
   * Wires the wrapped transport, diagnostics, listening and audio callbacks, restores the
   * narration switch from settings and claims or releases the remote control to match it.
   */
  public StoryService(@NonNull StoryTransport transport, @NonNull StoryClock clock, @NonNull StoryAudioPlaying audio,
                      @NonNull StoryRemoteControl remote, @NonNull StoryEngine engine, @NonNull StoryCache cache,
                      @NonNull File listeningFile, @NonNull StorySettings settings, @NonNull StoryEmulation emulation,
                      @NonNull StoryTexts texts)
  {
    // Each response is first offered to observePolicy, then handed to the caller, and only
    // afterwards does allowanceChanged run, so the caller acts on the updated policy before
    // narration reacts to it.
    mTransport = new StoryTransport()
    {
      @NonNull
      @Override
      public String deviceId()
      {
        return transport.deviceId();
      }

      @NonNull
      @Override
      public String serverUrl()
      {
        return transport.serverUrl();
      }

      @NonNull
      @Override
      public StoryCancellable send(@NonNull String method, @NonNull String path, byte[] body, @NonNull Completion completion)
      {
        return transport.send(method, path, body, (code, response, error) -> {
          // Policy requests are excluded because their callers take the response themselves; a 200
          // mp3 body is audio, not JSON, so it is never inspected. Errors and closed services skip
          // the inspection.
          final boolean updated = !mClosed && error == null && !path.equals("/api/v1/policy") &&
                                  !(code == 200 && path.endsWith("?format=mp3")) && observePolicy(response);
          completion.onAnswer(code, response, error);
          if (updated)
            allowanceChanged();
        });
      }

      @NonNull
      @Override
      public StoryCancellable sendMedia(@NonNull String path, @NonNull MediaObserver observer,
                                        @NonNull Completion completion)
      {
        // Media bodies are inspected only when the status is not 200, since only then can the body
        // be a JSON answer that carries policy.
        return transport.sendMedia(path, observer, (code, response, error) -> {
          final boolean updated = !mClosed && error == null && code != 200 && observePolicy(response);
          completion.onAnswer(code, response, error);
          if (updated)
            allowanceChanged();
        });
      }
    };
    mClock = clock;
    mAudio = audio;
    mRemote = remote;
    mEngine = engine;
    engine.configurePlanner(
        180, 300, 5000, 1.0, 1.0 / 3.0, 100, 30, 3, 100);
    mCache = cache;
    mSettings = settings;
    mEmulation = emulation;
    mTexts = texts;
    // The diagnostics outbox file is placed in a diagnostics folder next to the listening file.
    mDiagnostics = new StoryDiagnostics(
        new File(listeningFile.getParentFile(), "diagnostics/outbox.json"), clock, transport,
        this::changed);
    // Allowance changes re-run narration; persistence problems only refresh listeners; listening
    // problems become the general problem.
    mListening = new StoryListening(mTransport, mClock, mEngine::serverError, listeningFile, mTexts,
                                    new StoryListening.Listener() {
                                      @Override
                                      public void onAllowanceChanged()
                                      {
                                        allowanceChanged();
                                      }

                                      @Override
                                      public void onPersistenceProblemChanged()
                                      {
                                        changed();
                                      }

                                      @Override
                                      public void onListeningProblem(@NonNull String text)
                                      {
                                        setProblem(text);
                                        changed();
                                      }
                                    });
    mNarrating = mSettings.isNarrating();
    mAudio.setListener(new StoryAudioPlaying.Listener()
    {
      @Override
      public void onEnd(StoryAudioPlaying.Outcome outcome, long positionMs)
      {
        // Every end of audio, whether told fully or cut off, goes through fragmentEnded.
        fragmentEnded(outcome, positionMs);
      }

      @Override
      public void onPausedBySystem()
      {
        changed();
      }
    });
    followNarrator();
  }

  @NonNull
  public StoryDiagnostics diagnostics()
  {
    return mDiagnostics;
  }

  /// Sizes the saved-story cache.
  /// @throws IOException when files cannot be counted.
  public long storyCacheBytes() throws IOException
  {
    return mCache.storageBytes();
  }

  /// Deletes every saved story and stops all story work that depends on it.
  /// @throws IOException when clearing is unavailable or the cache cannot be cleared.
  public void clearStoryCache() throws IOException
  {
    // A second call while one is running, or a call after close, fails at once instead of nesting.
    if (mClosed || mClearingCache)
      throw new IOException("Story cache clearing is unavailable");

    mClearingCache = true;
    mCacheClearHold = true;
    ++mGeneration;
    ++mPlaybackGeneration;
    ++mPrefetchGeneration;
    ++mPreparationGeneration;
    ++mSelectedIntent;
    ++mConnectivityEpoch;
    mPlayingSegment = null;
    mExplicitPlayback = null;
    try
    {
      mEngine.clearCachedStories();
      cancelSelectedIntent();
      cancelViewport();
      cancelPoll();
      resetLookupConnectivity();
      stopPreparation();
      stopPrefetch();
      stopLoading();
      mAudio.releaseSession();
      // The files are deleted last, after all work that could write to the cache has been stopped.
      mCache.clear();
    }
    finally
    {
      // The clearing flag is reset even if clearing throws, but mCacheClearHold stays set until
      // the user resumes narration or playback.
      mClearingCache = false;
      changed();
    }
  }

  /**
   * Logs a player action for a segment; the delivery and audio offset are attached only when the
   * segment is the one playing (same key, generatedAt and index), otherwise they are null and 0.
   */
  private void diagnosticAction(@Nullable StorySegment segment, @NonNull String playerAction,
                                @NonNull String reason)
  {
    if (segment == null)
      return;

    final boolean active = mPlayingSegment != null && segment.mStoryKey.equals(mPlayingSegment.mStoryKey) &&
                           segment.mGeneratedAt.equals(mPlayingSegment.mGeneratedAt) &&
                           segment.mIndex == mPlayingSegment.mIndex;
    mDiagnostics.media(segment, active ? mPlayingDelivery : null)
                .audio(playerAction, reason, active ? mAudio.offsetMs() : 0, null);
  }

  public boolean isCollectingRoute()
  {
    return mCollectingRoute;
  }

  public void setDetach(@Nullable Runnable detach)
  {
    mDetach = detach;
  }

  /// Requests the web subscription URL after confirming that the fetched policy is current.
  /// Every failure or supersession yields {@code null}.
  @Nullable
  public StoryCancellable requestWebSubscription(@NonNull Consumer<String> completion)
  {
    if (mClosed)
    {
      completion.accept(null);
      return null;
    }
    // The device id at request time is compared in the callback so a URL is never built for a
    // different device.
    final String requested = mTransport.deviceId();
    return mTransport.send("GET", "/api/v1/policy", null, (code, response, error) -> {
      String url = null;
      if (!mClosed && requested.equals(mTransport.deviceId()) && code == 200 && error == null)
      {
        try
        {
          final JSONObject body = new JSONObject(new String(response, StandardCharsets.UTF_8));
          final StoryPolicy fetched = StoryPolicy.parse(body, mClock, null);
          final StoryPolicy current = mListening.policy();
          // A fetched policy qualifies only if it is newer than the current one, or has the same
          // version and was fetched no earlier. Example: current version 3 fetched at 10:00; a
          // version 3 fetched at 10:05 qualifies, a version 2 never does.
          if (current == null || fetched.mVersion > current.mVersion || fetched.mVersion == current.mVersion &&
                                 !fetched.mFetchedAt.isBefore(current.mFetchedAt))
          {
            if (fetched.isFresh(mClock))
            {
              mListening.takeResponse(response);
              allowanceChanged();
              // Re-reading the policy checks that listening accepted exactly this fetched policy
              // and still finds it fresh before a URL is built from it.
              final StoryPolicy accepted = mListening.policy();
              if (accepted != null && accepted.mVersion == fetched.mVersion &&
                  accepted.mFetchedAt.equals(fetched.mFetchedAt) && accepted.isFresh(mClock))
                url = WebSubscription.url(body, mTransport.serverUrl(), requested);
            }
          }
        }
        catch (JSONException ignored)
        {
          // An unreadable policy yields no URL.
        }
      }
      if (!mClosed && requested.equals(mTransport.deviceId()))
        completion.accept(url);
      else
        completion.accept(null);
    });
  }

  /**
   * Refreshes policy and diagnostics and flushes listening reports; a network return uses the same
   * path.
   */
  public void onForeground()
  {
    if (mClosed)
      return;
    refreshPolicy(policyAllowed -> {});
    mDiagnostics.refresh();
    mListening.report();
  }

  public void onNetworkAvailable()
  {
    onForeground();
  }

  /**
   * Fetches the policy; the completion gets true only when listening took a policy and finds it
   * fresh, and the failure reason is kept in mPolicyProblem for getProblem.
   */
  public void refreshPolicy(@NonNull Consumer<Boolean> completion)
  {
    if (mClosed)
    {
      completion.accept(false);
      return;
    }
    // While this flag is set, policyTick does not start another request, so ticks never stack
    // policy requests.
    mPolicyRefreshPending = true;
    mTransport.send("GET", "/api/v1/policy", null, (code, response, error) -> {
      mPolicyRefreshPending = false;
      if (mClosed)
      {
        completion.accept(false);
        return;
      }
      boolean fresh = false;
      if (error != null || code != 200)
        mPolicyProblem = mTexts.get(R.string.stories_policy_refresh_failed, error == null ? "HTTP " + code : error);
      else
      {
        try
        {
          fresh = mListening.takeResponse(response) != StoryListening.Response.ABSENT &&
                  mListening.policy() != null && mListening.policy().isFresh(mClock);
          mPolicyProblem = fresh ? null : mTexts.get(R.string.stories_policy_unavailable);
        }
        catch (JSONException e)
        {
          mPolicyProblem = mTexts.get(R.string.stories_policy_refresh_failed, e.getMessage());
        }
      }
      // The completion runs before allowanceChanged, so a caller that checks permissions in it
      // sees the new policy before narration reacts.
      completion.accept(fresh);
      allowanceChanged();
    });
  }

  /**
   * Runs every 60 seconds from start(); refreshes policy only when someone is listening or
   * narrating, and retries narrateNext so playback resumes once the allowance allows it again.
   */
  private void policyTick()
  {
    if (mClosed)
      return;
    if ((!mListeners.isEmpty() || mNarrating) && !mPolicyRefreshPending)
      refreshPolicy(fresh -> {});
    mDiagnostics.refresh();
    changed();
    narrateNext();
    mPolicyTimer = mClock.schedule(60_000, this::policyTick);
  }

  /**
   * Takes a policy carried in any response; returns true only when listening accepted it as new,
   * and a parse error is kept as the policy problem.
   */
  private boolean observePolicy(byte[] body)
  {
    if (!StoryListening.hasPolicy(body))
      return false;
    try
    {
      final boolean accepted =
          mListening.takeResponse(body) == StoryListening.Response.ACCEPTED;
      if (accepted)
        mPolicyProblem = null;
      return accepted;
    }
    catch (JSONException e)
    {
      mPolicyProblem = mTexts.get(R.string.stories_policy_refresh_failed, e.getMessage());
      return false;
    }
  }

  /**
   * Runs once; failures to restore the cache or listening state are reported but do not stop the
   * policy refresh, diagnostics and the 60-second policy timer.
   */
  public void start()
  {
    if (mStarted)
      return;
    mStarted = true;
    try
    {
      mCache.restore(mEngine::restoreStory);
    }
    catch (IOException e)
    {
      setProblem(mTexts.get(R.string.stories_error_not_restored, reasonOf(e)));
      changed();
    }
    try
    {
      mListening.restore();
    }
    catch (IOException ignored)
    {
      changed();
    }
    refreshPolicy(fresh -> {});
    mDiagnostics.refresh();
    mPolicyTimer = mClock.schedule(60_000, this::policyTick);
    mListening.report();
  }

  @NonNull
  public StoryEngine getEngine()
  {
    return mEngine;
  }

  public boolean canNarrateCurrentFocus()
  {
    return !mClosed && !mCollectingRoute && hasPlaybackFocus();
  }

  /**
   * Automatic eligibility is enough; otherwise explicit playback keeps focus only while the
   * engine's player cursor is still on the same story key and generatedAt.
   */
  private boolean hasPlaybackFocus()
  {
    if (mPlaybackEligible)
      return true;
    if (mExplicitPlayback == null)
      return false;
    final StoryPlayerState player = mEngine.player();
    return player != null && player.mCursor.mStoryKey.equals(mExplicitPlayback.mStoryKey) &&
           player.mCursor.mGeneratedAt.equals(mExplicitPlayback.mGeneratedAt);
  }

  /**
   * Loading means audio of the playing segment is not cached yet, or, with nothing playing, the
   * engine is waiting for a segment, a route is being collected, or an eligible focus has a
   * registration, lookup or poll pending.
   */
  public boolean isLoading()
  {
    if (mClosed || mClearingCache || mCacheClearHold)
      return false;
    if (mPlayingSegment != null)
      return !mCache.hasAudio(mPlayingSegment);
    if (mPlaybackEligible && mEngine.waitsForSegment())
      return true;
    return mCollectingRoute || mPlaybackEligible &&
                               (mRegistrationInFlight || mWaitingRegistration != null ||
                                !mLookupDeadlines.isEmpty() || mEngine.needsPolling());
  }

  @Nullable
  public ZonedDateTime getFreeAgainAt()
  {
    return mListening.resetsAt();
  }

  private void setProblem(@Nullable String problem)
  {
    mProblem = problem;
    mProblemComplaint = null;
    mProblemRegistrationGeneration = -1;
  }

  @Nullable
  public String getProblem()
  {
    if (mListening.persistenceProblem() != null)
      return mListening.persistenceProblem();
    if (mPreparationProblem != null)
      return mPreparationProblem;
    if (mPolicyProblem != null)
      return mPolicyProblem;
    if (mProblem != null)
      return mProblem;
    if (mRouteRegistrationResidue != null)
      return mRouteRegistrationResidue;
    if (mRouteStopProblem != null)
      return mRouteStopProblem;
    if (!mListening.canFetchAudio() || !mListening.canPlaySaved())
      return mTexts.get(R.string.stories_policy_unavailable);
    // The audio-held hint applies only when narration could play now, time is not spent but audio
    // downloads are capped, and the next segment has no cached audio; cached segments can still
    // play.
    if (!mClosed && hasPlaybackFocus() && !mCollectingRoute && mNarrating && mPlayingSegment == null &&
        !mListening.isSpent() && mListening.isAudioCapped())
    {
      final StorySegment nextSegment = mEngine.nextSegment();
      if (nextSegment != null && !mCache.hasAudio(nextSegment))
        return mTexts.get(R.string.stories_audio_held);
    }
    return null;
  }

  @NonNull
  public StoryAllowance getAllowance()
  {
    return mListening.today();
  }

  public boolean isOutOfTime()
  {
    return mListening.isSpent();
  }

  /**
   * Negative when the reset time has already passed.
   */
  @NonNull
  public Duration getFreeAgainIn()
  {
    return Duration.between(mClock.wallTime(), mListening.resetsAt());
  }

  /**
   * Every allowance change refreshes listeners first, then tries to start the next segment under
   * the new limits.
   */
  private void allowanceChanged()
  {
    changed();
    narrateNext();
  }

  public boolean isNarrating()
  {
    return mNarrating;
  }

  public boolean isPlaying()
  {
    return mPlayingSegment != null;
  }

  public boolean isPaused()
  {
    return mAudio.isPaused();
  }

  public boolean isOffline()
  {
    return mOffline;
  }

  public boolean isEmulating()
  {
    return mEmulating;
  }

  public int getEmulationSpeedKmh()
  {
    return mSettings.getEmulationSpeedKmh();
  }

  public void setEmulationSpeedKmh(int kmh)
  {
    mSettings.setEmulationSpeedKmh(kmh);
  }

  @NonNull
  public StoryCache.Summary getKeptSummary()
  {
    return mCache.summary();
  }

  public void addListener(@NonNull Listener listener)
  {
    mListeners.add(listener);
  }

  public void removeListener(@NonNull Listener listener)
  {
    mListeners.remove(listener);
  }

  /// Opens one map-ownership window before any asynchronous drawing work can end it.
  public long reserveMapFocus()
  {
    cancelViewport();
    return mFocusGeneration;
  }

  /// Previews the stories of a chosen map feature or, for an empty feature, of the chosen point.
  public void placeChosen(long generation, @NonNull FeatureId feature, double latitude, double longitude)
  {
    if (mClosed || generation != mFocusGeneration)
      return;
    cancelSelectedIntent();
    mHasSelectedPreview = true;
    mSelectedFeature = feature;
    try
    {
      // A zero token means the engine has no preview for the choice; an engine exception also
      // leaves the token at 0 and records the reason as the selected problem.
      mSelectedToken = feature.equals(FeatureId.EMPTY) ? mEngine.previewPoint(latitude, longitude) :
                                                       mEngine.previewSelectedFeature(feature);
      mSelectedProblem = mSelectedToken == 0 ? mTexts.get(R.string.stories_selected_unavailable) : null;
    }
    catch (RuntimeException exception)
    {
      mSelectedToken = 0;
      mSelectedProblem = mTexts.get(R.string.stories_error_point_not_found, reasonOf(exception));
    }
    changed();
  }

  @Nullable
  public StorySelectedPlayer selectedPlayer()
  {
    // A zero token means there is no preview to ask the engine about.
    return mSelectedToken == 0 ? null : mEngine.selectedPlayer();
  }

  public boolean hasSelectedPreview()
  {
    return !mClosed && mHasSelectedPreview;
  }

  @Nullable
  public String getSelectedProblem()
  {
    if (mSelectedProblem != null)
      return mSelectedProblem;
    // Without its own problem, an open preview whose player is gone reports the selection as
    // unavailable, and otherwise the general problem shows through.
    return hasSelectedPreview() && selectedPlayer() == null ?
        mTexts.get(R.string.stories_selected_unavailable) : getProblem();
  }

  public boolean isSelectedLoading()
  {
    return mSelectedLoading;
  }

  @Nullable
  public FeatureId getSoundingFeature()
  {
    // A feature is reported only while explicit playback is actually sounding a segment.
    return mExplicitPlayback == null || mPlayingSegment == null ? null : mExplicitFeature;
  }

  @Nullable
  public String getSelectedFailure()
  {
    return mSelectedProblem;
  }

  /**
   * A selection is current only when the engine's player has the same token and revision, so a
   * caller acting on an older snapshot is ignored.
   */
  private boolean currentSelection(@NonNull StorySelectedPlayer expected)
  {
    final StorySelectedPlayer current = selectedPlayer();
    return !mClosed && current != null && current.mToken == expected.mToken &&
           current.mRevision == expected.mRevision;
  }

  /**
   * Bumping the intent makes every pending lookup, poll and policy refresh for the old intent
   * return without acting.
   */
  private void cancelSelectedIntent()
  {
    ++mSelectedIntent;
    if (mSelectedTask != null)
      mSelectedTask.cancel();
    if (mSelectedPoll != null)
      mSelectedPoll.cancel();
    mSelectedTask = null;
    mSelectedPoll = null;
    mSelectedLoading = false;
  }

  public void closeSelectedPreview(long generation)
  {
    if (generation == mFocusGeneration)
      closeSelectedPreview();
  }

  /**
   * Closes the preview in the engine, if there was a token, and notifies listeners only when a
   * preview had been open.
   */
  public void closeSelectedPreview()
  {
    cancelViewport();
    final boolean hadPreview = mHasSelectedPreview;
    cancelSelectedIntent();
    if (mSelectedToken != 0)
      mEngine.closeSelection(mSelectedToken);
    mSelectedToken = 0;
    mHasSelectedPreview = false;
    mSelectedProblem = null;
    if (hadPreview)
      changed();
  }

  /**
   * Plays the selected story at once when the grant allows it; otherwise it refreshes the policy,
   * then looks up the story before committing.
   */
  public void playSelected(@NonNull StorySelectedPlayer expected)
  {
    if (mClearingCache || !currentSelection(expected))
      return;
    // The user's explicit play lifts the hold left by a cache clear.
    mCacheClearHold = false;
    cancelSelectedIntent();
    mSelectedProblem = null;
    final long intent = mSelectedIntent;
    final long token = expected.mToken;
    // A current grant is usable instantly; otherwise the policy is refreshed first.
    if (canAdmitSelected(expected))
    {
      commitSelectedPlay(expected, intent);
      return;
    }

    mSelectedLoading = true;
    changed();
    // changed() may reach listeners that alter the selection, so the intent is checked again
    // before any request is sent.
    if (!selectedIntentCurrent(token, intent))
      return;
    refreshPolicy(allowed -> {
      if (!selectedIntentCurrent(token, intent))
        return;
      mSelectedLoading = false;
      if (!allowed || !mListening.canFetchAudio() || mListening.isSpent())
      {
        // When time is spent, no problem is set here; the spent state is reported elsewhere.
        if (!mListening.isSpent())
          mSelectedProblem = mPolicyProblem == null
                                 ? mTexts.get(R.string.stories_policy_unavailable)
                                 : mPolicyProblem;
        changed();
        return;
      }
      lookupSelected(token, intent);
    });
  }

  /**
   * Pending selected work stays valid only for the same token and intent, outside any cache clear
   * or hold, and while the service is open.
   */
  private boolean selectedIntentCurrent(long token, long intent)
  {
    return !mClosed && !mClearingCache && !mCacheClearHold && token == mSelectedToken && intent == mSelectedIntent;
  }

  /**
   * Asks the server for the selected story; it repeats every POSITION_POLL_MS while the engine
   * still needs polling and stops once fetching is no longer allowed.
   */
  private void lookupSelected(long token, long intent)
  {
    if (!selectedIntentCurrent(token, intent))
      return;
    // A poll that may no longer fetch ends the loading it kept up.
    if (!mListening.canFetchAudio() || mListening.isSpent())
    {
      mSelectedLoading = false;
      changed();
      return;
    }
    // A null lookup means the engine cannot look up this selection, so the intent is dropped and
    // the selection is reported unavailable.
    final StorySelectedLookup lookup = mEngine.beginSelectedLookup(token);
    if (lookup == null)
    {
      cancelSelectedIntent();
      mSelectedProblem = mTexts.get(R.string.stories_selected_unavailable);
      changed();
      return;
    }
    mSelectedLoading = true;
    changed();
    if (!selectedIntentCurrent(token, intent))
      return;
    mSelectedTask = mTransport.send("POST", "/api/v1/stories/lookup", lookup.mBody, (code, response, error) -> {
      if (!selectedIntentCurrent(token, intent))
        return;
      mSelectedTask = null;
      mSelectedLoading = false;
      // A transport error wins; otherwise the engine judges the answer and returns its own error
      // or null.
      if (error == null)
        error = mEngine.takeSelectedLookupResponse(lookup, code, response);
      if (error != null)
      {
        mSelectedProblem = error;
        changed();
        return;
      }
      final boolean kept = keepSelected(mEngine.selectedStoriesToKeep(token));
      final StorySelectedPlayer player = selectedPlayer();
      // Loading stays on only while the story is still missing and the engine expects to poll.
      mSelectedLoading = player != null && player.mStory == null && player.mNeedsPolling;
      mListening.report();
      changed();
      if (!selectedIntentCurrent(token, intent) || player == null)
        return;
      if (player.mStory != null)
      {
        // An intent already committed continues narration with the new data; otherwise the first
        // answer that brings a kept story commits the play.
        if (mCommittedSelectedIntent == intent)
          narrateNext();
        else if (kept)
          commitSelectedPlay(player, intent);
      }
      if (player.mNeedsPolling && selectedIntentCurrent(token, intent))
        mSelectedPoll = mClock.schedule(POSITION_POLL_MS, () -> lookupSelected(token, intent));
    });
  }

  /**
   * Admits a selection that has a story and a player state, when saved playback is allowed, time
   * is not spent, and its cursor audio is cached or may be fetched.
   */
  private boolean canAdmitSelected(@NonNull StorySelectedPlayer player)
  {
    return player.mStory != null && player.mPlayer != null && mListening.canPlaySaved() && !mListening.isSpent() &&
           (mCache.hasAudio(player.mPlayer.mCursor) || mListening.canFetchAudio());
  }

  /**
   * Rechecks intent, selection and grant because this can run from a delayed lookup answer; the
   * engine may still refuse the play.
   */
  private void commitSelectedPlay(@NonNull StorySelectedPlayer player, long intent)
  {
    if (!selectedIntentCurrent(player.mToken, intent) || !currentSelection(player) ||
        !canAdmitSelected(player))
      return;
    if (!mEngine.playSelected(player))
      return;
    mCommittedSelectedIntent = intent;
    mSelectedProblem = null;
    selectedPlaybackAccepted();
  }

  private void selectedPlaybackAccepted()
  {
    selectedPlaybackAccepted(null);
  }

  /**
   * Hands playback to the engine's new cursor and restarts narration from it; skipped names a
   * segment the caller already logged, so the same segment is not logged twice as a context-change
   * skip.
   */
  private void selectedPlaybackAccepted(@Nullable StorySegment skipped)
  {
    mProgressResetHold = false;
    final StoryPlayerState playback = mEngine.player();
    mExplicitPlayback = playback == null ? null : playback.mCursor;
    // A point preview has no feature to report as sounding.
    mExplicitFeature = FeatureId.EMPTY.equals(mSelectedFeature) ? null : mSelectedFeature;
    if (skipped == null || mPlayingSegment == null ||
        !skipped.mStoryKey.equals(mPlayingSegment.mStoryKey) ||
        !skipped.mGeneratedAt.equals(mPlayingSegment.mGeneratedAt) ||
        skipped.mIndex != mPlayingSegment.mIndex)
      diagnosticAction(mPlayingSegment, "audio_skip", "context_change");
    stopLoading();
    mPlayingSegment = null;
    mAudio.releaseSession();
    mAudio.setPaused(false);
    followNarrator();
    narrateNext();
    changed();
  }

  /**
   * Switches the selected story to another depth; nothing happens for the same depth or when the
   * engine refuses the change.
   */
  public void chooseSelectedLevel(@NonNull StorySelectedPlayer expected, int depth)
  {
    if (depth == expected.mDepth || !currentSelection(expected) ||
        !mEngine.chooseSelectedLevel(expected, depth))
      return;
    cancelSelectedIntent();
    mSelectedProblem = null;
    changed();
  }

  /// Jumps to one fragment of the selected story.
  public void playSelectedFragment(@NonNull StorySelectedPlayer expected, int index)
  {
    // Requires saved playback to be allowed and time not spent, and the engine must accept the
    // jump.
    if (!currentSelection(expected) || !mListening.canPlaySaved() || mListening.isSpent() ||
        !mEngine.playSelectedFragment(expected, index))
      return;
    cancelSelectedIntent();
    mSelectedProblem = null;
    final StoryPlayerState player = expected.mPlayer;
    final StorySegment selected = player == null ? null : player.mCursor;
    diagnosticAction(selected, "audio_skip", "user");
    selectedPlaybackAccepted(selected);
  }

  public void skipSelected(@NonNull StorySelectedPlayer expected)
  {
    if (!currentSelection(expected))
      return;
    // Whether the skipped story is the sounding one is decided before the engine skips, since
    // afterwards the snapshot may no longer match.
    final boolean playing = mPlayingSegment != null && expected.mStory != null &&
                            mPlayingSegment.mStoryKey.equals(expected.mStory.mKey) &&
                            mPlayingSegment.mGeneratedAt.equals(expected.mStory.mGeneratedAt);
    if (!mEngine.skipSelected(expected))
      return;
    final StoryPlayerState player = expected.mPlayer;
    diagnosticAction(player == null ? null : player.mCursor, "audio_skip", "user");
    cancelSelectedIntent();
    // Only a sounding story needs its audio stopped; otherwise the skip changes just the selected
    // state.
    if (playing)
    {
      stopLoading();
      mPlayingSegment = null;
      mAudio.releaseSession();
      narrateNext();
    }
    changed();
  }

  /**
   * Map focus may take over only while narrating and not on a navigation route.
   */
  private boolean mapFocusAllowed()
  {
    return !mClosed && mNarrating && mPathKind != PathKind.NAVIGATION;
  }

  /**
   * The viewport may take focus only when the map is not following the device and the device is
   * unknown or slower than VIEWPORT_SPEED_MPS.
   */
  private boolean viewportAllowed()
  {
    return mapFocusAllowed() && !mMapFollowing &&
           (!mHasLocation || mSpeedMps < VIEWPORT_SPEED_MPS);
  }

  /**
   * Invalidates any pending viewport refocus and every map-focus token handed out so far.
   */
  private void cancelViewport()
  {
    ++mFocusGeneration;
    if (mViewportTimer != null)
      mViewportTimer.cancel();
    mViewportTimer = null;
  }

  public void closeMapFocus()
  {
    closeSelectedPreview();
    revokeMapFocusWork();
  }

  /**
   * User focus is left alone; viewport focus loses its eligibility and its lookup poll.
   */
  private void revokeMapFocusWork()
  {
    if (mFocusSource == FocusSource.USER)
      return;
    // The hierarchy generation rejects a racing resolve; timer cancellation stops this preview's poll.
    ++mGeneration;
    mPlaybackEligible = false;
    cancelPoll();
  }

  /**
   * Refocuses narration after one second on a moving map at zoom 14 or more. Example: with a focus
   * point, a pan that ends 80 m from it is ignored, while one that ends 150 m away moves focus to
   * the new centre.
   */
  public void viewportChanged(double latitude, double longitude, int zoom, boolean moving)
  {
    cancelViewport();
    if (!moving || zoom < 14 || !viewportAllowed())
      return;
    final long token = mFocusGeneration;
    mViewportTimer = mClock.schedule(1_000, () -> {
      if (token != mFocusGeneration || !viewportAllowed())
        return;
      mViewportTimer = null;
      if (mHasFocusPoint)
      {
        final float[] moved = new float[1];
        Location.distanceBetween(mFocusLatitude, mFocusLongitude, latitude, longitude, moved);
        if (moved[0] <= VIEWPORT_REFOCUS_METERS)
          return;
      }
      followPoint(latitude, longitude, FocusSource.VIEWPORT);
    });
  }

  /**
   * Only a change from not following to following hands focus back to the user and re-runs
   * location handling; turning following off just records it.
   */
  public void mapFollowingChanged(boolean following)
  {
    final boolean resumed = following && !mMapFollowing;
    mMapFollowing = following;
    if (!following)
      return;
    cancelViewport();
    if (!resumed || !mapFocusAllowed() || !returnFocusToUser() || !mHasLocation)
      return;
    followLocation();
  }

  /**
   * Returns true only when focus was with the viewport; the planner reset makes it plan again from
   * the user's position.
   */
  private boolean returnFocusToUser()
  {
    if (mFocusSource == FocusSource.USER)
      return false;
    revokeMapFocusWork();
    mFocusSource = FocusSource.USER;
    mViewportFocus = false;
    mEngine.resetPlanner();
    return true;
  }

  private void rememberFocus(double latitude, double longitude)
  {
    mHasFocusPoint = true;
    mFocusLatitude = latitude;
    mFocusLongitude = longitude;
  }

  /**
   * Refreshes listeners, then looks up stories for the new hierarchy unless a listener changed the
   * hierarchy, path or, for viewport focus, the focus meanwhile.
   */
  private void hierarchyChanged()
  {
    final int generation = ++mGeneration;
    final long focus = mFocusGeneration;
    final long path = mPathGeneration;
    // User focus survives a focus-generation bump, since only viewport focus depends on that
    // counter.
    final boolean preserveUserFocus = mFocusSource == FocusSource.USER;
    changed();
    if (generation != mGeneration || (!preserveUserFocus && focus != mFocusGeneration) ||
        path != mPathGeneration)
      return;
    lookup();
  }

  /**
   * Sends one story lookup for the engine's current request, with an 8-second deadline, and turns
   * the answer into kept stories, problems, narration and further polls.
   */
  private void lookup()
  {
    cancelPoll();
    // Lookups run only when narrating, under viewport focus or on navigation, and never while a
    // route is collected or a cache clear holds.
    if (mClosed || mClearingCache || mCacheClearHold || mCollectingRoute ||
        (!mNarrating && !mViewportFocus && mPathKind != PathKind.NAVIGATION))
      return;
    final byte[] request = mEngine.lookupRequest();
    if (request == null)
      return;
    final int generation = mGeneration;
    final long epoch = mConnectivityEpoch;
    // While offline, kept stories are used at once; that can reach narration and listeners, so the
    // generation and epoch are checked again afterwards.
    if (mOfflineReason != null)
      useOfflineStories();
    if (generation != mGeneration || epoch != mConnectivityEpoch)
      return;
    final long sequence = ++mLookupSequence;
    // Whichever comes first, deadline or answer, removes the sequence from the map; the later one
    // finds it gone and does nothing.
    mLookupDeadlines.put(sequence, mClock.schedule(LOOKUP_DEADLINE_MS, () -> {
      if (mLookupDeadlines.remove(sequence) == null)
        return;
      lookupFailed(sequence, epoch, mTexts.get(R.string.stories_error_no_answer, "Lookup did not answer within 8 seconds."));
    }));
    mTransport.send("POST", "/api/v1/stories/lookup", request, (code, response, error) -> {
      final StoryCancellable deadline = mLookupDeadlines.remove(sequence);
      if (deadline != null)
        deadline.cancel();
      // Answers older than the last recorded result are dropped. Example: lookups 4 and 5 are in
      // flight; 5 answers first and records 5; the late answer of 4 changes nothing.
      if (mClearingCache || mCacheClearHold || epoch != mConnectivityEpoch || sequence < mLastConnectivityResult)
        return;
      if (error != null)
      {
        lookupFailed(sequence, epoch, error);
        return;
      }
      // Any answer proves connectivity, even when the hierarchy has moved on since the request.
      mLastConnectivityResult = sequence;
      mOffline = false;
      mOfflineReason = null;
      if (generation != mGeneration)
        return;
      final String problem = mEngine.takeLookupResponse(code, response);
      if (problem != null)
      {
        setProblem(problem);
        changed();
        if (generation == mGeneration)
          schedulePoll(RESULT_POLL_MS);
        return;
      }
      // A successful answer clears the general problem unless the engine reports its limit was
      // reached.
      setProblem(mEngine.limitReached() ? mTexts.get(R.string.stories_limit_reached) : null);
      keep(mEngine.storiesOfCurrentPointToKeep());
      showPreparationProgressProblem();
      mListening.report();
      changed();
      narrateNext();
      if (generation == mGeneration && mEngine.needsPolling())
        schedulePoll(POSITION_POLL_MS);
    });
  }

  /**
   * Marks the lookup service offline, falls back to kept stories and schedules a retry in
   * RESULT_POLL_MS, unless a newer result is already recorded.
   */
  private void lookupFailed(long sequence, long epoch, @NonNull String error)
  {
    if (epoch != mConnectivityEpoch || sequence < mLastConnectivityResult)
      return;
    mLastConnectivityResult = sequence;
    mOfflineReason = error;
    final int generation = mGeneration;
    useOfflineStories();
    // Another attempt may already have started; an already scheduled poll is not superseded.
    if (generation != mGeneration || epoch != mConnectivityEpoch || !mPlaybackEligible || mPollTimer != null)
      return;
    schedulePoll(RESULT_POLL_MS);
  }

  /**
   * Offline is reported only when the engine actually had kept stories to use; otherwise the
   * offline reason becomes the problem.
   */
  private void useOfflineStories()
  {
    if (mClearingCache || mCacheClearHold || !mPlaybackEligible || mCollectingRoute)
      return;
    final boolean kept = mEngine.useKeptStories();
    mOffline = kept;
    setProblem(kept ? null : mOfflineReason);
    changed();
    if (kept)
      narrateNext();
  }

  /**
   * A new epoch makes every lookup answer and deadline still in flight ignored, and forgets the
   * offline state.
   */
  private void resetLookupConnectivity()
  {
    ++mConnectivityEpoch;
    for (final StoryCancellable deadline : mLookupDeadlines.values())
      deadline.cancel();
    mLookupDeadlines.clear();
    mOffline = false;
    mOfflineReason = null;
  }

  /**
   * Only one poll exists at a time; it fires only if the hierarchy generation is unchanged.
   */
  private void schedulePoll(long delayMs)
  {
    cancelPoll();
    final int generation = mGeneration;
    mPollTimer = mClock.schedule(delayMs, () -> {
      if (generation == mGeneration)
        lookup();
    });
  }

  private void cancelPoll()
  {
    if (mPollTimer != null)
      mPollTimer.cancel();
    mPollTimer = null;
  }

  /**
   * On a navigation route, stories are pinned before being kept so they stay with the route.
   */
  private void persistStories(@NonNull StoryToKeep[] stories) throws IOException
  {
    if (isFollowingNavigationRoute())
      mCache.pin(stories);
    mCache.keep(stories);
  }

  /**
   * Keeps stories for a selection; a storage failure becomes the selected problem and returns
   * false so the play is not committed.
   */
  private boolean keepSelected(@NonNull StoryToKeep[] stories)
  {
    try
    {
      persistStories(stories);
      mSelectedProblem = null;
      return true;
    }
    catch (IOException e)
    {
      mSelectedProblem = mTexts.get(R.string.stories_error_not_kept, reasonOf(e));
      return false;
    }
  }

  /**
   * A storage failure ends route preparation if one is running, otherwise it becomes the general
   * problem.
   */
  private boolean keep(@NonNull StoryToKeep[] stories)
  {
    try
    {
      persistStories(stories);
      return true;
    }
    catch (IOException e)
    {
      final String problem = mTexts.get(R.string.stories_error_not_kept, reasonOf(e));
      if (mPreparing)
        preparationFailed(problem);
      else
        setProblem(problem);
      return false;
    }
  }

  /// Accepts the end of one route build.
  public void onRouteBuildEnded(boolean routeBuilt, boolean navigationTrip)
  {
    if (routeBuilt)
      routeBuilt(navigationTrip);
    else
      onRouteClosed();
  }

  /**
   * Drops explicit playback, invalidates all path work and unpins route stories.
   */
  private void leaveRoute()
  {
    mExplicitPlayback = null;
    invalidatePathWork();
    mCache.unpinAll();
  }

  /**
   * Abandons every piece of work tied to the current path without touching the engine's route
   * itself.
   */
  private void invalidatePathWork()
  {
    ++mPathGeneration;
    ++mGeneration;
    mPlaybackEligible = false;
    mEngine.cancelRouteCollection();
    mCollectingRoute = false;
    mWaitingRegistration = null;
    cancelPoll();
    stopPreparation();
    stopPrefetch();
    mPreparationProblem = null;
  }

  /**
   * Returns to plain user focus with no route; stopPlayback notifies listeners, so emulation is
   * stopped only if no listener started a new path meanwhile.
   */
  public void onRouteClosed()
  {
    cancelViewport();
    mFocusSource = FocusSource.USER;
    mHasFocusPoint = false;
    resetLookupConnectivity();
    mPathKind = PathKind.NONE;
    mNavigationTripEstablished = false;
    mViewportFocus = false;
    mEngine.resetPlanner();
    leaveRoute();
    mEngine.stopRoute();
    final long path = mPathGeneration;
    stopPlayback();
    if (path != mPathGeneration)
      return;
    stopEmulation();
  }

  public boolean isFollowingNavigationRoute()
  {
    return !mClosed && mPathKind == PathKind.NAVIGATION;
  }

  private void routeBuilt(boolean navigationTrip)
  {
    cancelViewport();
    mFocusSource = FocusSource.USER;
    resetLookupConnectivity();
    // A rebuild continues the trip only when both the old and the new route are navigation trips
    // and the old trip was established.
    final boolean continuing = navigationTrip && mPathKind == PathKind.NAVIGATION &&
                           mNavigationTripEstablished;
    mNavigationTripEstablished = continuing;
    mPathKind = PathKind.NAVIGATION;
    mViewportFocus = false;
    mEngine.resetPlanner();
    collectPath(PathKind.NAVIGATION, null, continuing);
  }

  /**
   * Collects stories along a navigation route or a predicted polyline and then registers the route
   * with the server; a continued navigation trip with an engine route keeps that old route while
   * collecting.
   */
  private void collectPath(@NonNull PathKind kind, @Nullable double[] polyline, boolean continuing)
  {
    final boolean navigation = kind == PathKind.NAVIGATION;
    final boolean keepsOldRoute = navigation && continuing && mEngine.hasRoute();
    if (keepsOldRoute)
      invalidatePathWork();
    else
      leaveRoute();
    final long generation = mPathGeneration;
    // A fresh navigation trip stops the engine route and playback; any navigation stops emulation.
    // Each step may notify listeners, hence the path checks after them.
    if (navigation && !continuing)
    {
      mEngine.stopRoute();
      stopPlayback();
      if (generation != mPathGeneration)
        return;
    }
    if (navigation)
    {
      stopEmulation();
      if (generation != mPathGeneration)
        return;
    }
    mCollectingRoute = true;
    changed();
    if (generation != mPathGeneration)
      return;
    // Collection codes: 0 with points is success, 2 carries an error text; anything else, or zero
    // points, counts as failure.
    final StoryEngine.CollectionCallback callback = (code, collected, error) -> {
      if (generation != mPathGeneration)
        return;
      mCollectingRoute = false;
      if (code != 0 || collected == 0)
      {
        // A failed predicted path resets the planner so the next location can plan again.
        if (!navigation)
          mEngine.resetPlanner();
        if (code == 2)
          setProblem(mTexts.get(R.string.stories_error_route_not_sent, error));
        // A kept old route takes the current position again and regains eligibility; without a
        // server route id it is registered anew, otherwise its position is sent, then it gets a
        // lookup, a forced prefetch if the id is unchanged, and narration.
        if (keepsOldRoute && mHasLocation)
          mEngine.updateRoutePosition(mLatitude, mLongitude, mSpeedMps);
        mPlaybackEligible = keepsOldRoute;
        changed();
        if (generation != mPathGeneration || !keepsOldRoute)
          return;
        final long routeId = mEngine.routeId();
        if (routeId == 0)
          registerPath(generation, 20);
        else
          sendPosition();
        if (generation != mPathGeneration)
          return;
        hierarchyChanged();
        if (generation == mPathGeneration && routeId != 0 && routeId == mEngine.routeId())
          prefetch(true);
        if (generation == mPathGeneration)
          narrateNext();
        return;
      }
      // A new route replaces the old pins and becomes the active path kind, eligible to play.
      mCache.unpinAll();
      mPathKind = kind;
      mNavigationTripEstablished = navigation;
      mPlaybackEligible = true;
      if (mHasLocation)
        mEngine.updateRoutePosition(mLatitude, mLongitude, mSpeedMps);
      registerPath(generation, 20);
      if (generation != mPathGeneration)
        return;
      hierarchyChanged();
    };
    try
    {
      if (navigation)
        mEngine.collectRoute(ROUTE_COLLECT_BEHIND_METERS, ROUTE_COLLECT_AHEAD_METERS, continuing,
                             callback);
      else
        mEngine.collectRouteAlongLine(polyline, ROUTE_COLLECT_BEHIND_METERS,
                                      ROUTE_COLLECT_AHEAD_METERS, callback);
    }
    catch (RuntimeException exception)
    {
      // An engine exception is turned into a code 2 failure so it takes the same failure path.
      callback.onCollected(2, 0, reasonOf(exception));
    }
  }

  /**
   * Builds the registration body with the given points argument; only the latest waiting body is
   * kept, so a registration not yet sent is replaced by a newer one.
   */
  private void registerPath(long generation, int points)
  {
    final byte[] body = mEngine.routeRequest(mTransport.deviceId(), points);
    if (body == null)
      return;
    mWaitingRegistration = new RouteRegistration(generation, body);
    sendWaitingRegistration();
  }

  /**
   * At most one registration is in flight; each response sends whatever registration is waiting
   * next.
   */
  private void sendWaitingRegistration()
  {
    if (mRegistrationInFlight || mWaitingRegistration == null)
      return;
    final RouteRegistration registration = mWaitingRegistration;
    mWaitingRegistration = null;
    mRegistrationInFlight = true;
    mTransport.send("POST", "/api/v1/routes", registration.mBody, (code, response, error) -> {
      mRegistrationInFlight = false;
      // A response for an abandoned path must not touch the current route; a server id it returned
      // is deleted at once, and a 2xx or transport error without an id is reported as a possible
      // route left on the server.
      if (registration.mGeneration != mPathGeneration)
      {
        final long serverRouteId = error == null ? mEngine.registeredRouteId(code, response) : 0;
        if (serverRouteId != 0)
        {
          serverRouteReplaced(registration.mGeneration);
          stopServerRoute(serverRouteId);
          changed();
        }
        else if (error != null || code / 100 == 2)
        {
          // The server may hold a route whose id was not returned intact.
          mRouteRegistrationResidue = mTexts.get(R.string.stories_error_route_not_stopped,
                                                 error == null ? "Unknown route id" : error);
          changed();
        }
        sendWaitingRegistration();
        return;
      }
      final String problem = error != null ? error : mEngine.takeRouteResponse(code, response);
      if (problem != null)
      {
        setProblem(mTexts.get(R.string.stories_error_route_not_sent, problem));
        // A predecessor's accepted HTTP rejection cannot hide this successor's newer rejection.
        mProblemRegistrationGeneration = registration.mGeneration;
        // A transport error or a 2xx answer the engine rejected may still have created a route on
        // the server, so residue is reported; a non-2xx rejection leaves none.
        if (error != null || code / 100 == 2)
          mRouteRegistrationResidue = mTexts.get(R.string.stories_error_route_not_stopped, problem);
        changed();
      }
      else
      {
        // Success clears older route problems, then sends the position and forces a page prefetch
        // if narrating or navigating.
        serverRouteReplaced(registration.mGeneration);
        if (mNarrating || mPathKind == PathKind.NAVIGATION)
        {
          sendPosition();
          if (registration.mGeneration == mPathGeneration)
            prefetch(true);
        }
        changed();
      }
      sendWaitingRegistration();
    });
  }

  /**
   * Stores the fix; moving at VIEWPORT_SPEED_MPS or faster cancels viewport work and hands focus
   * back to the user before the location is followed.
   */
  public void onLocationChanged(double latitude, double longitude, double speed, double azimuth)
  {
    if (mClosed)
      return;
    mHasLocation = true;
    mLatitude = latitude;
    mLongitude = longitude;
    mSpeedMps = speed;
    mCourseDeg = azimuth;
    if (speed >= VIEWPORT_SPEED_MPS)
    {
      cancelViewport();
      if (mapFocusAllowed())
        returnFocusToUser();
    }
    followLocation();
  }

  /**
   * Off navigation, the planner decides: a point becomes the new focus, a path is collected as a
   * predicted route, and anything else falls through to updating the existing route.
   */
  private void followLocation()
  {
    if (mPathKind == PathKind.NAVIGATION)
    {
      // Navigation stays authoritative and is never replaced by displaced focus.
    }
    else if (!mNarrating || mViewportFocus)
      return;
    else
    {
      final StoryPlan plan = mEngine.plan(mCourseDeg, mSpeedMps, mLatitude, mLongitude);
      switch (plan.mKind)
      {
        case POINT:
          followPoint(plan.mPoint[0], plan.mPoint[1]);
          return;
        case PATH:
          collectPath(PathKind.PREDICTED, plan.mPath, true);
          return;
        default:
          break;
      }
    }

    // The engine returns false when the position did not change anything for the route; then no
    // position, lookup or prefetch is sent.
    if (mCollectingRoute || !mEngine.hasRoute() ||
        !mEngine.updateRoutePosition(mLatitude, mLongitude, mSpeedMps))
      return;
    final long generation = mPathGeneration;
    sendPosition();
    if (generation == mPathGeneration)
    {
      hierarchyChanged();
      if (generation == mPathGeneration)
        prefetch(false);
    }
  }

  private void followPoint(double latitude, double longitude)
  {
    followPoint(latitude, longitude, FocusSource.USER);
  }

  /**
   * Moves focus to a single point and drops any route; if the engine cannot continue there, only
   * the planner is reset.
   */
  private void followPoint(double latitude, double longitude, @NonNull FocusSource source)
  {
    // The route id is read before the engine continues at the point, so the DELETE targets the
    // route that was active before.
    final long serverRouteId = mEngine.routeId();
    try
    {
      if (!mEngine.continueAtPoint(latitude, longitude))
      {
        mEngine.resetPlanner();
        return;
      }
    }
    catch (RuntimeException exception)
    {
      mEngine.resetPlanner();
      setProblem(mTexts.get(R.string.stories_error_point_not_found, reasonOf(exception)));
      changed();
      return;
    }
    cancelViewport();
    leaveRoute();
    mPathKind = PathKind.NONE;
    mFocusSource = source;
    // Only viewport focus counts as displaced focus that location updates must not override.
    mViewportFocus = source != FocusSource.USER;
    rememberFocus(latitude, longitude);
    mNavigationTripEstablished = false;
    mPlaybackEligible = true;
    final long generation = mPathGeneration;
    final long focusGeneration = mFocusGeneration;
    // The exact removed server id still owns cleanup after clearing local route state.
    stopServerRoute(serverRouteId);
    if (generation != mPathGeneration)
      return;
    // A viewport refocus is dropped if another map action invalidated the focus while the old
    // route was being stopped.
    if (source != FocusSource.USER && focusGeneration != mFocusGeneration)
      return;
    hierarchyChanged();
  }

  /**
   * Bumps the replacement generation so failures of earlier DELETE requests are no longer
   * reported. Example: a rejection by generation 4 set the problem; a later success of generation
   * 3 keeps it (4 > 3), a success of generation 5 clears it.
   */
  private void serverRouteReplaced(long successGeneration)
  {
    ++mServerReplacementGeneration;
    mRouteStopProblem = null;
    mRouteRegistrationResidue = null;
    // Success of the registration that made the predecessor known does not clear the failure
    // caused by a successor that was registered before it.
    if (mProblemRegistrationGeneration >= 0 && mProblemRegistrationGeneration <= successGeneration)
      setProblem(null);
  }

  /**
   * Deletes a server route; a failure is reported only if no route replacement happened since the
   * request.
   */
  private void stopServerRoute(long serverRouteId)
  {
    if (serverRouteId == 0)
      return;
    final long generation = mServerReplacementGeneration;
    mTransport.send("DELETE", "/api/v1/routes/" + serverRouteId, null, (code, response, error) -> {
      if (error == null)
        error = mEngine.serverError(code, response);
      if (error != null && generation == mServerReplacementGeneration)
      {
        mRouteStopProblem = mTexts.get(R.string.stories_error_route_not_stopped, error);
        changed();
      }
    });
  }

  /**
   * Sends the engine's position for the current server route; an engine-reported error for the
   * current path becomes the problem, transport errors are ignored.
   */
  private void sendPosition()
  {
    final long generation = mPathGeneration;
    final long routeId = mEngine.routeId();
    if (routeId == 0)
      return;
    mTransport.send("POST", "/api/v1/routes/" + routeId + "/position", mEngine.positionRequest(),
                    (code, response, error) -> {
                      if (generation == mPathGeneration && error == null)
                      {
                        final String problem = mEngine.serverError(code, response);
                        if (problem != null)
                        {
                          setProblem(mTexts.get(R.string.stories_error_position_not_sent, problem));
                          changed();
                        }
                      }
                    });
  }

  /**
   * Fetches one page of route stories from the current route point and queues their missing audio.
   * Example: a non-forced call 10 s after the last is skipped, one 31 s after runs; a forced call
   * ignores the gap.
   */
  private void prefetch(boolean force)
  {
    final long now = mClock.nowMs();
    if (mClosed || mClearingCache || mCacheClearHold || mPreparing ||
        (!mNarrating && mPathKind != PathKind.NAVIGATION) || mCollectingRoute ||
        mEngine.routeId() == 0 || (!force && mPrefetched && now - mLastPrefetchAtMs < PREFETCH_DEBOUNCE_MS))
      return;
    mPrefetched = true;
    mLastPrefetchAtMs = now;
    final long generation = mPathGeneration;
    final long routeId = mEngine.routeId();
    final String path = mEngine.routeStoriesPath(mEngine.routePoint(), ROUTE_PAGE_POINTS);
    final long sequence = mPrefetchGeneration;
    mPrefetchPageTask = mTransport.send("GET", path, null, (code, response, error) -> {
      // The page is ignored if the path, prefetch sequence or server route changed, or a cache
      // clear intervened, while it was loading.
      if (mClearingCache || mCacheClearHold || generation != mPathGeneration || sequence != mPrefetchGeneration ||
          routeId != mEngine.routeId())
        return;
      mPrefetchPageTask = null;
      if (error != null || mPreparing || (!mNarrating && mPathKind != PathKind.NAVIGATION))
        return;
      final RouteStoriesToKeep result = mEngine.takeRouteStoriesResponse(code, response);
      if (result.mError != null)
      {
        setProblem(mTexts.get(R.string.stories_error_not_kept, result.mError));
        changed();
        return;
      }
      if (!keep(result.mStories))
      {
        changed();
        return;
      }
      // A new page replaces the queued audio jobs.
      mPrefetchQueue.clear();
      for (final StorySegment segment : result.mSegments)
      {
        if (!mCache.hasAudio(segment))
          mPrefetchQueue.add(segment);
      }
      changed();
      fetchNextAudio();
    });
  }

  /**
   * Downloads queued audio one segment at a time, stores it in the cache and continues with the
   * next; during preparation, failures end or repeat the preparation round.
   */
  private void fetchNextAudio()
  {
    if (mClearingCache || mCacheClearHold || mPrefetchTask != null)
      return;
    // When the policy forbids fetching, or narration has no reason to fetch, or time is spent or
    // audio capped, the queue is dropped instead of downloaded.
    if (!mListening.canFetchAudio())
    {
      mPrefetchQueue.clear();
      if (mPreparing)
        preparationFailed(mTexts.get(R.string.stories_policy_unavailable));
      return;
    }
    if ((!mNarrating && mPathKind != PathKind.NAVIGATION) || mListening.isSpent() ||
        mListening.isAudioCapped())
    {
      mPrefetchQueue.clear();
      if (mPreparing)
        preparationFailed(mTexts.get(mListening.isSpent() ? R.string.stories_time_spent :
                                                           R.string.stories_audio_held));
      return;
    }
    StorySegment next = null;
    // Segments that gained audio since they were queued are skipped.
    while (mPrefetchTask == null && next == null && !mPrefetchQueue.isEmpty())
    {
      StorySegment candidate = mPrefetchQueue.poll();
      if (!mCache.hasAudio(candidate))
        next = candidate;
    }
    if (next == null)
    {
      endPreparationRoundIfDone();
      return;
    }
    final StoryDiagnostics.Delivery delivery = mDiagnostics.delivery(next);
    // The cache may already provide the audio; then the next segment is taken at once without a
    // request.
    if (mCache.audio(next, delivery) != null)
    {
      fetchNextAudio();
      return;
    }
    final StorySegment segment = next;
    final long generation = mPathGeneration;
    final long sequence = mPrefetchGeneration;
    mPrefetchTask = mTransport.sendMedia(audioPathOf(segment), delivery, (code, response, error) -> {
      if (generation != mPathGeneration || sequence != mPrefetchGeneration)
      {
        delivery.stale();
        return;
      }
      mPrefetchTask = null;
      if (error != null || code != 200 || response.length == 0)
        delivery.error("network", delivery.bytes);
      // A 429 during preparation falls to the branch that asks again next round rather than
      // failing preparation.
      if (error == null && (!mPreparing || code != 429))
      {
        // 402 means the listening allowance refused the download; the queue is dropped and the
        // allowance state decides the problem shown.
        if (code == 402)
        {
          mPrefetchQueue.clear();
          refusedOverTime(response);
          if (mPreparing && generation == mPathGeneration && sequence == mPrefetchGeneration)
            preparationFailed(mTexts.get(mListening.isSpent() ? R.string.stories_time_spent : R.string.stories_audio_held));
          changed();
          return;
        }
        if (code != 200 || response.length == 0)
        {
          // A bad answer fails preparation; outside preparation it is skipped and the next segment
          // is tried.
          if (mPreparing)
          {
            final String problem = code == 200 ? mTexts.get(R.string.stories_error_bad_audio) :
                                                 mEngine.serverError(code, response);
            preparationFailed(problem == null ? mTexts.get(R.string.stories_error_bad_audio) : problem);
            return;
          }
          if (generation == mPathGeneration && sequence == mPrefetchGeneration)
            fetchNextAudio();
          return;
        }
        // The policy is checked before staging and again through accept, since it may change while
        // the file is written.
        if (!canAdmitDownloadedAudio())
        {
          delivery.stale();
          mPrefetchQueue.clear();
          if (mPreparing)
            preparationFailed(mTexts.get(mListening.isSpent() ? R.string.stories_time_spent :
                                                               R.string.stories_policy_unavailable));
          else
            changed();
          return;
        }
        mReportedForRefusal = false;
        boolean accepted;
        try (final StoryCache.AudioAdmission admission = mCache.stageAudio(response, segment))
        {
          admission.publish();
          accepted = admission.accept(this::canAdmitDownloadedAudio);
        }
        catch (IOException e)
        {
          delivery.error("storage", response.length);
          mPrefetchQueue.clear();
          final String problem = mTexts.get(R.string.stories_error_not_kept, reasonOf(e));
          if (mPreparing)
            preparationFailed(problem);
          else
            setProblem(problem);
          changed();
          return;
        }
        if (accepted)
          delivery.ready(response.length);
        else
          delivery.stale();
        if (!accepted)
        {
          mPrefetchQueue.clear();
          if (mPreparing)
          {
            preparationFailed(mTexts.get(mListening.isSpent() ? R.string.stories_time_spent : R.string.stories_policy_unavailable));
            return;
          }
        }
        changed();
      }
      else
      {
        mPrefetchQueue.clear();
        if (mPreparing)
        {
          mPreparationAskAgain = true;
          mPreparationProblem = error != null ? error : mEngine.serverError(code, response);
          changed();
          if (generation == mPathGeneration && sequence == mPrefetchGeneration)
            endPreparationRoundIfDone();
        }
        return;
      }
      if (generation == mPathGeneration && sequence == mPrefetchGeneration)
        fetchNextAudio();
    });
  }

  /**
   * Cancels the page request and the audio download and drops the queue; the new prefetch
   * generation makes late callbacks stale, and the debounce is reset.
   */
  private void stopPrefetch()
  {
    ++mPrefetchGeneration;
    if (mPrefetchPageTask != null)
      mPrefetchPageTask.cancel();
    mPrefetchPageTask = null;
    mPrefetchQueue.clear();
    if (mPrefetchTask != null)
      mPrefetchTask.cancel();
    mPrefetchTask = null;
    mPrefetched = false;
  }

  public boolean isPreparing()
  {
    return mPreparing;
  }

  @Nullable
  public StoryRoutePreparation getPreparation()
  {
    // A preparation summary exists only on a navigation route that is not being collected.
    return isFollowingNavigationRoute() && !mCollectingRoute ?
        mEngine.preparation(mCache::hasSavedSegment) : null;
  }

  /**
   * Downloaded means preparation finished without a problem and the summary reports completion.
   */
  public boolean isRouteDownloaded(@Nullable StoryRoutePreparation summary)
  {
    return !mPreparing && mPreparationProblem == null && summary != null && summary.isComplete();
  }

  /**
   * Downloads stories and audio for the whole navigation route: the server is asked to prepare the
   * route, then stretches of pages are fetched and their audio queued.
   */
  public void prepareRoute()
  {
    if (mClearingCache || !isFollowingNavigationRoute() || mCollectingRoute ||
        mEngine.routeId() == 0 || mEngine.routePointCount() == 0 || mPreparing)
      return;
    mCacheClearHold = false;
    // Any prefetch is stopped so the queue holds only preparation work.
    stopPrefetch();
    final long generation = ++mPreparationGeneration;
    final long path = mPathGeneration;
    final long routeId = mEngine.routeId();
    mPreparing = true;
    mPreparationNextPoint = -1;
    mPreparationProblem = null;
    changed();
    if (!preparationIsCurrent(path, generation, routeId))
      return;
    final String preparePath = mEngine.prepareRoutePath();
    mPreparationTask = mTransport.send("POST", preparePath, null, (code, response, error) -> {
      if (!preparationIsCurrent(path, generation, routeId))
        return;
      mPreparationTask = null;
      final String problem = error != null ? error : mEngine.takePrepareResponse(code, response);
      if (problem != null)
      {
        preparationFailed(problem);
        return;
      }
      startPreparationRound();
    });
  }

  public void cancelPreparation()
  {
    if (!mPreparing)
      return;
    stopPreparation();
    stopPrefetch();
    changed();
  }

  /**
   * Preparation callbacks act only for the same path, preparation generation and server route,
   * while preparing and outside any cache clear or hold.
   */
  private boolean preparationIsCurrent(long path, long generation, long routeId)
  {
    return mPreparing && !mClosed && !mClearingCache && !mCacheClearHold && path == mPathGeneration && generation == mPreparationGeneration &&
           routeId == mEngine.routeId();
  }

  private void startPreparationRound()
  {
    if (!mPreparing || mCollectingRoute)
      return;
    mPreparationTimer = null;
    mPreparationNextPoint = 0;
    mPreparationAskAgain = false;
    askForPreparationStretch();
  }

  /**
   * Requests one stretch of ROUTE_PAGE_POINTS points and chains the next. Example: with 400 route
   * points the stretches start at 0, 150 and 300; after 300, 450 is not below 400, so the index
   * becomes -1.
   */
  private void askForPreparationStretch()
  {
    if (!mPreparing || mPreparationNextPoint < 0)
      return;
    final long generation = mPreparationGeneration;
    final long path = mPathGeneration;
    final long routeId = mEngine.routeId();
    final int index = mPreparationNextPoint;
    final String storiesPath = mEngine.routeStoriesPath(index, ROUTE_PAGE_POINTS);
    mPreparationTask = mTransport.send("GET", storiesPath, null, (code, response, error) -> {
      if (!preparationIsCurrent(path, generation, routeId))
        return;
      mPreparationTask = null;
      // A transport error or 429 ends this round's stretches and marks that the round must be
      // repeated.
      if (error != null || code == 429)
      {
        mPreparationNextPoint = -1;
        mPreparationAskAgain = true;
        mPreparationProblem = error != null ? error : mEngine.serverError(code, response);
        changed();
        if (preparationIsCurrent(path, generation, routeId))
          endPreparationRoundIfDone();
        return;
      }
      final RouteStoriesToKeep result = mEngine.takeRouteStoriesResponse(code, response);
      if (result.mError != null)
      {
        preparationFailed(result.mError);
        return;
      }
      if (!keep(result.mStories))
        return;
      for (final StorySegment segment : result.mSegments)
      {
        if (!mCache.hasAudio(segment))
          mPrefetchQueue.add(segment);
      }
      mPreparationNextPoint = index + ROUTE_PAGE_POINTS < mEngine.routePointCount() ? index + ROUTE_PAGE_POINTS : -1;
      showPreparationProgressProblem();
      changed();
      if (preparationIsCurrent(path, generation, routeId))
      {
        // The next stretch request goes out before audio fetching continues, so both run side by
        // side.
        askForPreparationStretch();
        fetchNextAudio();
      }
    });
  }

  private void showPreparationProgressProblem()
  {
    if (!mPreparing)
      return;
    final String problem = preparationProgressProblem(getPreparation());
    if (problem != null)
      mPreparationProblem = problem;
  }

  /**
   * Failed downloads take precedence over a reached limit that left places unqueued.
   */
  @Nullable
  private String preparationProgressProblem(@Nullable StoryRoutePreparation summary)
  {
    if (summary != null && summary.mFailed > 0)
      return mTexts.get(R.string.stories_download_failed, summary.mFailed);
    if (summary != null && summary.mLimitReached && summary.mNotQueued > 0)
      return mTexts.get(R.string.stories_limit_reached);
    return null;
  }

  /**
   * Acts only when nothing is pending: no stretch, request, timer, download or queued segment.
   */
  private void endPreparationRoundIfDone()
  {
    if (!mPreparing || mPreparationNextPoint >= 0 || mPreparationTask != null ||
        mPreparationTimer != null || mPrefetchTask != null || !mPrefetchQueue.isEmpty())
      return;
    final StoryRoutePreparation summary = getPreparation();
    // A round that must be repeated, or has items still in progress on the server, schedules a new
    // round after PREPARATION_ROUND_PAUSE_MS.
    if (mPreparationAskAgain || (summary != null && summary.mInProgress > 0))
    {
      final long generation = mPreparationGeneration;
      final long path = mPathGeneration;
      final long routeId = mEngine.routeId();
      mPreparationTimer = mClock.schedule(PREPARATION_ROUND_PAUSE_MS, () -> {
        if (preparationIsCurrent(path, generation, routeId))
          startPreparationRound();
      });
    }
    else
    {
      stopPreparation();
      mPreparationProblem = preparationProgressProblem(summary);
      // Without a specific problem, a result with no places, unqueued places or missing audio is
      // reported as incomplete.
      if (mPreparationProblem == null && (summary == null || summary.mPlaces == 0 || summary.mNotQueued > 0 || summary.mAudioMissing > 0))
        mPreparationProblem = mTexts.get(R.string.stories_download_incomplete);
    }
    changed();
  }

  /**
   * Ends preparation and prefetch and wraps the reason in the route-not-downloaded message.
   */
  private void preparationFailed(@NonNull String problem)
  {
    stopPreparation();
    stopPrefetch();
    mPreparationProblem = mTexts.get(R.string.stories_error_route_not_downloaded, problem);
    changed();
  }

  /**
   * The new preparation generation makes any late preparation callback stale.
   */
  private void stopPreparation()
  {
    ++mPreparationGeneration;
    mPreparing = false;
    mPreparationNextPoint = -1;
    if (mPreparationTask != null)
      mPreparationTask.cancel();
    mPreparationTask = null;
    if (mPreparationTimer != null)
      mPreparationTimer.cancel();
    mPreparationTimer = null;
  }

  public void setEmulating(boolean emulating)
  {
    if (emulating)
      startEmulation();
    else
      stopEmulation();
  }

  /**
   * Emulation needs a collected navigation route and an emulation that agrees to start; otherwise
   * the problem is shown and nothing starts.
   */
  private void startEmulation()
  {
    if (mEmulating)
      return;
    if (!isFollowingNavigationRoute() || mCollectingRoute || !mEngine.hasRoute() ||
        !mEmulation.start(getEmulationSpeedKmh()))
    {
      setProblem(mTexts.get(R.string.stories_emulation_no_route));
      changed();
      return;
    }
    mEmulating = true;
    changed();
  }

  private void stopEmulation()
  {
    if (!mEmulating)
      return;
    mEmulation.stop();
    mEmulating = false;
    changed();
  }

  public boolean hasSent(@NonNull String verdict, @NonNull String storyKey, @NonNull String generatedAt)
  {
    return mSentComplaints.contains(new Complaint(verdict, storyKey, generatedAt));
  }

  public boolean isSendingFeedback(@NonNull String verdict, @NonNull String storyKey, @NonNull String generatedAt)
  {
    return mSendingComplaints.contains(new Complaint(verdict, storyKey, generatedAt));
  }

  /**
   * Sends one feedback verdict for a story version; duplicates of a sent or sending complaint are
   * ignored, and a wrong_place verdict also skips that story.
   */
  public void report(@NonNull String verdict, @NonNull String storyKey, @NonNull String generatedAt)
  {
    final Complaint complaint = new Complaint(verdict, storyKey, generatedAt);
    if (mClosed || mSentComplaints.contains(complaint) || !mSendingComplaints.add(complaint))
      return;
    try
    {
      final JSONObject body = new JSONObject().put("verdict", verdict);
      // The segment index is sent only when the reported story version is the one playing.
      if (mPlayingSegment != null && storyKey.equals(mPlayingSegment.mStoryKey) &&
          generatedAt.equals(mPlayingSegment.mGeneratedAt))
        body.put("segment", mPlayingSegment.mIndex);
      mTransport.send("POST", "/api/v1/stories/" + storyKey + "/feedback",
                      body.toString().getBytes(StandardCharsets.UTF_8), (code, response, error) -> {
                        mSendingComplaints.remove(complaint);
                        if (mClosed)
                          return;
                        // A confirmed complaint clears the problem only if that problem came from
                        // an earlier failed send of the same complaint.
                        if (error == null && (code == 200 || code == 201))
                        {
                          mSentComplaints.add(complaint);
                          if (complaint.equals(mProblemComplaint))
                            setProblem(null);
                          changed();
                          return;
                        }
                        if (error == null)
                          error = mEngine.serverError(code, response);
                        feedbackNotSent(complaint, error == null ? "HTTP " + code : error);
                      });
    }
    catch (JSONException e)
    {
      mSendingComplaints.remove(complaint);
      feedbackNotSent(complaint, reasonOf(e));
    }
    if (verdict.equals("wrong_place"))
    {
      final ShownStory current = mEngine.shown();
      final StorySelectedPlayer selected = selectedPlayer();
      if (selected != null && selected.mStory != null &&
          storyKey.equals(selected.mStory.mKey) && generatedAt.equals(selected.mStory.mGeneratedAt))
        skipSelected(selected);
      else if (current != null && storyKey.equals(current.mKey) && generatedAt.equals(current.mGeneratedAt))
        skipStory();
      else
      {
        for (StoryToKeep story : mEngine.storiesOfCurrentPointToKeep())
        {
          if (storyKey.equals(story.mStoryKey) && generatedAt.equals(story.mGeneratedAt))
          {
            mEngine.skipStory(storyKey);
            narrateNext();
            break;
          }
        }
      }
      changed();
    }
    else
      changed();
  }

  /**
   * Links the problem to the complaint so a later successful resend can clear it.
   */
  private void feedbackNotSent(@NonNull Complaint complaint, @NonNull String reason)
  {
    setProblem(mTexts.get(R.string.stories_error_feedback_not_sent, reason));
    mProblemComplaint = complaint;
    changed();
  }

  /**
   * Switches narration and persists the switch; off stops lookups, playback and, without
   * navigation or viewport focus, automatic route work, while on resumes following the location
   * and lookups.
   */
  public void setNarrating(boolean narrating)
  {
    if (mClearingCache)
      return;
    // switchedOn is true when narration is switched on from off, or while a cache-clear hold is
    // still set.
    final boolean switchedOn = narrating && (!mNarrating || mCacheClearHold);
    if (narrating)
      mCacheClearHold = false;
    if (narrating)
      mProgressResetHold = false;
    mNarrating = narrating;
    mSettings.setNarrating(narrating);
    // Switching on while the map follows the device, or while moving fast, takes focus back from
    // the viewport.
    if (switchedOn && (mMapFollowing ||
                         mHasLocation && mSpeedMps >= VIEWPORT_SPEED_MPS))
      returnFocusToUser();
    if (!narrating)
    {
      cancelSelectedIntent();
      cancelViewport();
      ++mGeneration;
      resetLookupConnectivity();
      cancelPoll();
      if (mPathKind != PathKind.NAVIGATION && !mViewportFocus)
        suspendAutomaticWork();
      mExplicitPlayback = null;
      stopPlayback();
    }
    mAudio.setPaused(false);
    followNarrator();
    if (switchedOn && mHasLocation && mPathKind != PathKind.NAVIGATION &&
        !mViewportFocus)
    {
      final long previousGeneration = mPathGeneration;
      followLocation();
      // If work was paused while off and following the location did not start a new path, the
      // lookup, position and forced prefetch are redone for the unchanged path.
      if (mAutomaticWorkPaused && previousGeneration == mPathGeneration &&
          mPlaybackEligible && !mCollectingRoute)
      {
        hierarchyChanged();
        if (previousGeneration == mPathGeneration && mEngine.hasRoute())
        {
          sendPosition();
          prefetch(true);
        }
      }
      mAutomaticWorkPaused = false;
    }
    // An engine still waiting for results gets a new lookup unless one is already pending.
    if (switchedOn && mPlaybackEligible && mEngine.needsPolling() &&
        mLookupDeadlines.isEmpty())
      lookup();
    narrateNext();
    changed();
  }

  /** Pauses automatic route and prefetch work while narration is off. */
  private void suspendAutomaticWork()
  {
    mAutomaticWorkPaused = true;
    cancelPoll();
    stopPrefetch();
    if (!mCollectingRoute && mWaitingRegistration == null)
      return;
    ++mPathGeneration;
    mEngine.cancelRouteCollection();
    mCollectingRoute = false;
    mWaitingRegistration = null;
    mEngine.resetPlanner();
  }

  /**
   * Remote control is held while narrating or during explicit playback, and released otherwise.
   */
  private void followNarrator()
  {
    if (!mNarrating && mExplicitPlayback == null)
      mRemote.release();
    else
      mRemote.take(this::handle);
  }

  /**
   * Returns false only for NEXT_FRAGMENT with nothing playing, so the command is reported as not
   * handled; every other command counts as handled.
   */
  private boolean handle(@NonNull StoryRemoteControl.Command command)
  {
    switch (command)
    {
      case PLAY:
        setPaused(false);
        break;
      case PAUSE:
        setPaused(true);
        break;
      case NEXT_FRAGMENT:
        if (!isPlaying())
          return false;
        skipFragment();
        break;
      case STOP:
        setNarrating(false);
        break;
      default:
        break;
    }
    return true;
  }

  /**
   * Resuming lifts a cache-clear hold, which needs a fresh lookup, and a progress-reset hold; each
   * resumption also retries narration.
   */
  public void setPaused(boolean paused)
  {
    if (mClearingCache)
      return;
    mAudio.setPaused(paused);
    if (!paused && mCacheClearHold)
    {
      mCacheClearHold = false;
      lookup();
      narrateNext();
    }
    if (!paused && mProgressResetHold)
    {
      mProgressResetHold = false;
      narrateNext();
    }
    changed();
  }

  /**
   * Plays the given player state when it still matches the engine's current cursor.
   */
  public void playPlayer(@NonNull StoryPlayerState visible)
  {
    final StoryPlayerState engine = mEngine.player();
    if (engine == null || engine.mCursor.mPlaybackToken != visible.mCursor.mPlaybackToken ||
        !engine.mCursor.mStoryKey.equals(visible.mCursor.mStoryKey) ||
        !engine.mCursor.mGeneratedAt.equals(visible.mCursor.mGeneratedAt) ||
        engine.mCursor.mIndex != visible.mCursor.mIndex)
      return;
    mExplicitPlayback = engine.mCursor;
    mExplicitFeature = null;
    mProgressResetHold = false;
    mAudio.setPaused(false);
    followNarrator();
    narrateNext();
    changed();
  }

  /// Moves the player by one story level or by one fragment, forward or back.
  public void movePlayer(@NonNull StoryPlayerState visible, boolean byLevel, boolean forward)
  {
    if (!mListening.canPlaySaved() || mListening.isSpent())
      return;
    if (byLevel ? !mEngine.moveHierarchy(visible.mCursor, forward) :
                          !mEngine.moveFragment(visible.mCursor, forward))
      return;
    cancelSelectedIntent();
    diagnosticAction(visible.mCursor, "audio_skip", "user");
    selectedPlaybackAccepted(visible.mCursor);
  }

  /// Resets the played progress of the matching player and keeps the output paused.
  public void resetPlayerPlayed(@NonNull StoryPlayerState visible)
  {
    final StoryPlayerState engine = mEngine.player();
    if (engine == null || engine.mCursor.mPlaybackToken != visible.mCursor.mPlaybackToken ||
        !engine.mCursor.mStoryKey.equals(visible.mCursor.mStoryKey) ||
        !engine.mCursor.mGeneratedAt.equals(visible.mCursor.mGeneratedAt) ||
        engine.mCursor.mIndex != visible.mCursor.mIndex)
      return;
    diagnosticAction(engine.mCursor, "audio_reset", "user");
    mEngine.resetPlayed();
    cancelSelectedIntent();
    stopLoading();
    mPlayingSegment = null;
    mAudio.releaseSession();
    mProgressResetHold = true;
    mAudio.setPaused(true);
    changed();
  }

  /**
   * A skipped fragment is reported to the engine as finished, so narration moves on to the next
   * fragment.
   */
  public void skipFragment()
  {
    if (mPlayingSegment == null)
      return;
    final StorySegment interrupted = mPlayingSegment;
    diagnosticAction(interrupted, "audio_skip", "user");
    stopLoading();
    mAudio.stop();
    mPlayingSegment = null;
    mEngine.finishedSegment(interrupted);
    changed();
    narrateNextOrReleaseSession();
  }

  public void skipStory()
  {
    final ShownStory story = mEngine.shown();
    if (story == null || story.mKey == null)
      return;
    diagnosticAction(mPlayingSegment, "audio_skip", "user");
    mEngine.skipStory(story.mKey);
    stopPlayback();
    changed();
    narrateNext();
  }

  /**
   * Starts the engine's next segment when nothing plays and nothing holds narration, from cached
   * audio or by downloading it, within the listening policy.
   */
  private void narrateNext()
  {
    if (mClosed || mClearingCache || mCacheClearHold || mProgressResetHold ||
        (!mPlaybackEligible && mExplicitPlayback == null) || mCollectingRoute ||
        (!mNarrating && mExplicitPlayback == null) || mPlayingSegment != null)
      return;
    if (!mListening.canPlaySaved())
    {
      mAudio.releaseSession();
      changed();
      return;
    }
    // Time spent is read once before anything else, so clearing the hold and holding for time use
    // the same answer.
    final boolean timeWasSpent = mListening.isSpent();
    if (!timeWasSpent)
    {
      mHeldForTime = false;
      cancelFreeAgainTimer();
    }
    final StorySegment next = mEngine.nextSegment();
    if (next == null)
    {
      // A waiting engine only refreshes loading state; otherwise explicit playback has nothing
      // left and ends.
      if (mEngine.waitsForSegment())
        changed();
      else
        mExplicitPlayback = null;
      return;
    }
    // Explicit playback ends once the engine moves on to a different story version.
    if (mExplicitPlayback != null && (!next.mStoryKey.equals(mExplicitPlayback.mStoryKey) ||
                                      !next.mGeneratedAt.equals(mExplicitPlayback.mGeneratedAt)))
      mExplicitPlayback = null;
    if (!mNarrating && mExplicitPlayback == null)
    {
      mAudio.releaseSession();
      followNarrator();
      changed();
      return;
    }
    if (!mPlaybackEligible && mExplicitPlayback == null)
      return;
    if (timeWasSpent)
    {
      holdForTime();
      return;
    }

    final StoryDiagnostics.Delivery delivery = mDiagnostics.delivery(next);
    final File cached = mCache.audio(next, delivery);
    if (cached == null && !mListening.canFetchAudio())
    {
      mAudio.releaseSession();
      changed();
      return;
    }
    // With downloads capped and no cached audio, narration waits until the allowance resets.
    if (cached == null && mListening.isAudioCapped())
    {
      goOnNextDay();
      changed();
      return;
    }
    mPlayingSegment = next;
    mPlayingDelivery = delivery;
    mEngine.startedSegment(next);
    final ShownStory story = mEngine.shown();
    final String title = story != null ? story.mTitle : "";
    // The token is taken before changed(), since a listener may stop or restart playback, which
    // the check right after detects.
    final long token = ++mPlaybackGeneration;
    changed();
    if (token != mPlaybackGeneration || mPlayingSegment != next)
      return;
    if (cached != null)
    {
      if (!play(title, cached))
      {
        stopPlayback();
        narrateNext();
      }
      return;
    }
    mAudioTask = mTransport.sendMedia(audioPathOf(next), delivery, (code, response, error) -> {
      if (token != mPlaybackGeneration || mPlayingSegment != next)
      {
        delivery.stale();
        return;
      }
      mAudioTask = null;
      if (error != null || code != 200 || response.length == 0)
        delivery.error("network", delivery.bytes);
      if (error != null)
      {
        fail(mTexts.get(R.string.stories_offline_not_kept));
        return;
      }
      // A 402 that counts as an over-time refusal stops playback and re-runs narration, which then
      // holds or waits for the reset.
      if (code == 402 && refusedOverTime(response))
      {
        setProblem(null);
        stopPlayback();
        narrateNext();
        return;
      }
      String problem = mEngine.serverError(code, response);
      if (problem == null && (code != 200 || response.length == 0))
        problem = mTexts.get(R.string.stories_error_bad_audio);
      if (problem != null)
      {
        fail(problem);
        return;
      }
      if (!canAdmitDownloadedAudio())
      {
        delivery.stale();
        stopPlayback();
        narrateNext();
        return;
      }
      mReportedForRefusal = false;
      boolean started = false;
      try (final StoryCache.AudioAdmission admission = mCache.stageAudio(response, next))
      {
        final File published = admission.publish();
        if (admission.accept(this::canAdmitDownloadedAudio))
        {
          delivery.ready(response.length);
          started = play(title, published);
        }
      }
      catch (IOException e)
      {
        delivery.error("storage", response.length);
        fail(mTexts.get(R.string.stories_error_playback_failed, reasonOf(e)));
        return;
      }
      if (!started)
      {
        delivery.stale();
        stopPlayback();
        narrateNext();
      }
    });
  }

  /**
   * Holds narration until the allowance resets.
   */
  private void holdForTime()
  {
    mHeldForTime = true;
    goOnNextDay();
    changed();
  }

  /**
   * Retries narration one second after the reset time; a reset already past makes the delay short.
   */
  private void goOnNextDay()
  {
    cancelFreeAgainTimer();
    mFreeAgainTimer = mClock.schedule(getFreeAgainIn().toMillis() + 1_000, this::narrateNext);
  }

  private void cancelFreeAgainTimer()
  {
    if (mFreeAgainTimer != null)
      mFreeAgainTimer.cancel();
    mFreeAgainTimer = null;
  }

  /**
   * Decides whether a 402 ends listening. Example: with reports pending, the first limited refusal
   * sets mReportedForRefusal and returns false after reporting; the next limited refusal caps
   * audio and returns true.
   */
  private boolean refusedOverTime(byte[] response)
  {
    final StoryAllowance allowance = mListening.allowanceForResponse(response);
    if (mListening.isSpent())
      return true;
    // With pending listening reports, the first limited refusal is not taken as final;
    // only a repeated one caps the audio.
    final boolean hadPendingReports = mListening.hasReports();
    mListening.report();
    if (allowance == null || !allowance.mLimited)
      return false;
    if (hadPendingReports && !mReportedForRefusal)
    {
      mReportedForRefusal = true;
      return false;
    }
    mReportedForRefusal = false;
    mListening.capAudio(allowance);
    return true;
  }

  /**
   * If narration starts nothing, the audio session is released.
   */
  private void narrateNextOrReleaseSession()
  {
    narrateNext();
    if (mPlayingSegment == null)
      mAudio.releaseSession();
  }

  /**
   * Downloaded audio is admitted only while fetching and saved playback are allowed and time is
   * not spent.
   */
  private boolean canAdmitDownloadedAudio()
  {
    return mListening.canFetchAudio() && mListening.canPlaySaved() && !mListening.isSpent();
  }

  /**
   * Returns false only when the policy refuses playback; an audio error still returns true because
   * fail has already stopped playback and scheduled a retry.
   */
  private boolean play(@NonNull String title, @NonNull File file)
  {
    if (!mListening.canPlaySaved() || mListening.isSpent())
      return false;
    mStartedAt = mClock.wallTime();
    final StoryDiagnostics.Media media =
        mPlayingSegment == null ? null : mDiagnostics.media(mPlayingSegment, mPlayingDelivery);
    final String problem = mAudio.play(title, file, media);
    if (problem != null)
      fail(problem);
    else
      changed();
    return true;
  }

  /**
   * Stops playback and retries narration after 5 s, unless playback moved on in the meantime.
   */
  private void fail(@NonNull String problem)
  {
    setProblem(problem);
    stopPlayback();
    final long token = mPlaybackGeneration;
    mClock.schedule(5_000, () -> {
      if (token == mPlaybackGeneration)
        narrateNext();
    });
  }

  /**
   * Cancels any download, releases audio and tells the engine a segment was interrupted only if
   * one was playing.
   */
  private void stopPlayback()
  {
    stopLoading();
    mAudio.releaseSession();
    if (mPlayingSegment != null)
    {
      mPlayingSegment = null;
      mEngine.interruptedSegment();
    }
    changed();
  }

  /**
   * The playback generation bump makes a download callback already in flight stale.
   */
  private void stopLoading()
  {
    ++mPlaybackGeneration;
    if (mAudioTask != null)
      mAudioTask.cancel();
    mAudioTask = null;
  }

  /**
   * A told fragment records the listened seconds and moves on. Example: positionMs 12500 is
   * reported as 12.5 s. Any other outcome counts as interrupted and retries after 5 s.
   */
  private void fragmentEnded(@NonNull StoryAudioPlaying.Outcome outcome, long positionMs)
  {
    final StorySegment finished = mPlayingSegment;
    if (finished == null)
      return;
    mPlayingSegment = null;
    if (outcome == StoryAudioPlaying.Outcome.TOLD)
    {
      mListening.played(finished, Objects.requireNonNull(mStartedAt), positionMs / 1000.0);
      mEngine.finishedSegment(finished);
      changed();
      narrateNextOrReleaseSession();
    }
    else
    {
      mEngine.interruptedSegment();
      fail(mTexts.get(R.string.stories_error_playback_interrupted));
    }
  }

  /**
   * Listeners are iterated over a copy, and never after close.
   */
  private void changed()
  {
    if (mClosed)
      return;
    for (final Listener listener : new ArrayList<>(mListeners))
      listener.onStoriesChanged();
  }

  @NonNull
  private static String audioPathOf(@NonNull StorySegment segment)
  {
    return segment.mAudioPath + "?format=mp3";
  }

  @NonNull
  static String reasonOf(@NonNull Exception e)
  {
    // Falls back to the exception class name when there is no message.
    return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
  }

}
