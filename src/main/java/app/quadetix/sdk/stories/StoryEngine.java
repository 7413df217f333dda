/*
 * Wraps a long engine handle that every call passes on, exposing route collection, planning,
 * selected-place playback, request building and response parsing as thin calls. Route collection
 * is the only part with Java-side state: each start or cancel bumps mCollectionGeneration, and the
 * completion acts only on the main looper, with a matching generation and a non-zero handle. close
 * cancels, destroys the handle and zeroes it. Selected-place calls pass back tokens and revisions
 * taken from StorySelectedPlayer or StorySelectedLookup.
 */
package app.quadetix.sdk.stories;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;

import app.quadetix.sdk.bookmarks.data.FeatureId;

import java.nio.charset.StandardCharsets;

import static app.quadetix.sdk.stories.StoryCore.*;

public class StoryEngine implements AutoCloseable
{
  /**
   * Zero means closed; close sets it, and cancelRouteCollection and the collection completion
   * check it.
   */
  public long mNativeEngine;

  /**
   * Receives one result per collection: the reported status, or 2 when adoption throws, and the
   * count added, which is 0 unless status is 0.
   */
  public interface CollectionCallback
  {
    void onCollected(int status, int added, String message);
  }

  /**
   * Incremented by every cancel, so a completion carrying an older value is ignored.
   */
  public long mCollectionGeneration;
  /**
   * Cleared on cancel and just before it is invoked, so each assigned callback fires at most once.
   */
  public CollectionCallback mCollectionCallback;
  public boolean mPreserveCollectionProgress;

  public StoryEngine(long nativeEngine)
  {
    mNativeEngine = nativeEngine;
  }

  public static StoryEngine create()
  {
    return new StoryEngine(nativeCreate());
  }

  public void collectRoute(double behindMeters, double aheadMeters,
                           boolean preserveProgress, CollectionCallback callback)
  {
    // Cancel first: it clears the callback and bumps the generation, so the callback and
    // generation set next belong to this collection; a generation of 3 becomes 4 and 4 is passed
    // on.
    cancelRouteCollection();
    mCollectionCallback = callback;
    mPreserveCollectionProgress = preserveProgress;
    nativeCollectRoute(mNativeEngine, null, behindMeters, aheadMeters, mCollectionGeneration, this);
  }

  public boolean updateRoutePosition(double latitude, double longitude, double speedMps)
  {
    return nativeUpdateRoutePosition(mNativeEngine, latitude, longitude, speedMps);
  }

  public void stopRoute()
  {
    // Cancelled before stopping so a result arriving afterwards fails its generation check.
    cancelRouteCollection();
    nativeStopRoute(mNativeEngine);
  }

  public boolean hasRoute()
  {
    return nativeHasRoute(mNativeEngine);
  }

  public void configurePlanner(double minPassing, double maxPassing, double minBridging,
                               double maxBridging, double minStitch, double maxStitch,
                               double storyMaxRoute, int loadMode, double loadTolerance)
  {
    nativeConfigurePlanner(mNativeEngine, minPassing, maxPassing, minBridging, maxBridging,
        minStitch, maxStitch, storyMaxRoute, loadMode, loadTolerance);
  }

  public StoryPlan plan(double headingDegrees, double speedMps,
                        double scoreLatitude, double scoreLongitude)
  {
    return nativePlan(mNativeEngine, headingDegrees, speedMps, scoreLatitude, scoreLongitude);
  }

  public void resetPlanner()
  {
    nativeResetPlanner(mNativeEngine);
  }

  public boolean continueAtPoint(double latitude, double longitude)
  {
    boolean used = nativeContinueAtPoint(mNativeEngine, latitude, longitude);
    // Once the engine accepts the point, any pending collection is cancelled and its result
    // ignored.
    if (used)
      cancelRouteCollection();
    return used;
  }

  public long previewSelectedFeature(FeatureId featureId)
  {
    return nativePreviewSelectedFeature(mNativeEngine, featureId);
  }

  public long previewPoint(double latitude, double longitude)
  {
    return nativePreviewPoint(mNativeEngine, latitude, longitude);
  }

  public StorySelectedPlayer selectedPlayer()
  {
    return nativeSelectedPlayer(mNativeEngine);
  }

  public boolean closeSelection(long token)
  {
    return nativeCloseSelection(mNativeEngine, token);
  }

  public StorySelectedLookup beginSelectedLookup(long token)
  {
    return nativeBeginSelectedLookup(mNativeEngine, token);
  }

  public String takeSelectedLookupResponse(StorySelectedLookup lookup, int httpStatus,
                                            byte[] body)
  {
    return nativeTakeSelectedLookupResponse(mNativeEngine, lookup.mSelectionToken,
        lookup.mRequestToken, httpStatus, body);
  }

  public StoryToKeep[] selectedStoriesToKeep(long token)
  {
    return nativeSelectedStoriesToKeep(mNativeEngine, token);
  }

  public boolean playSelected(StorySelectedPlayer selected)
  {
    return nativePlaySelected(mNativeEngine, selected.mToken, selected.mRevision);
  }

  public boolean chooseSelectedLevel(StorySelectedPlayer selected, int level)
  {
    // A negative level returns false without calling the engine.
    return level >= 0 && nativeChooseSelectedLevel(mNativeEngine, selected.mToken, selected.mRevision, level);
  }

  public boolean playSelectedFragment(StorySelectedPlayer selected, int segment)
  {
    // Likewise, a negative segment returns false without calling the engine.
    return segment >= 0 && nativePlaySelectedFragment(mNativeEngine, selected.mToken, selected.mRevision, segment);
  }

  public boolean skipSelected(StorySelectedPlayer selected)
  {
    return nativeSkipSelected(mNativeEngine, selected.mToken, selected.mRevision);
  }

  /// Collects stories along a path given as latitude/longitude pairs.
  public void collectRouteAlongLine(double[] allLatLon, double behindMeters,
                                    double aheadMeters, CollectionCallback callback)
  {
    // Needs an even count of at least four values: 6 values give three points and pass, while 5 or
    // 2 are logged and rejected without calling the callback.
    if (allLatLon.length < 4 || allLatLon.length % 2 != 0)
    {
      StoryLog.error("A story path needs latitude/longitude pairs for at least two points");
      return;
    }
    cancelRouteCollection();
    mCollectionCallback = callback;
    // Progress is always preserved for an explicit path.
    mPreserveCollectionProgress = true;
    nativeCollectRoute(mNativeEngine, allLatLon, behindMeters, aheadMeters,
        mCollectionGeneration, this);
  }

  public void cancelRouteCollection()
  {
    // The bump invalidates every completion already in flight, including one queued on the main
    // looper.
    ++mCollectionGeneration;
    mCollectionCallback = null;
    // Skips the engine call once close has zeroed the handle.
    if (mNativeEngine != 0)
      nativeCancelCollection(mNativeEngine);
  }

  /**
   * Completes a collection only on the main looper: the work runs directly there or is posted, and
   * the collection token is released once whether the result is used, dropped or the post is
   * rejected. After collectRoute passes generation 4, a stopRoute moves it to 5, so a result
   * tagged 4 only releases its token.
   */
  @Keep
  private void onNativeRouteCollected(long generation, int status, long collectionToken,
                                      String message)
  {
    Runnable completion = () -> {
      try
      {
        // A stale generation or closed engine drops the result; the finally block still releases
        // the token.
        if (generation != mCollectionGeneration || mNativeEngine == 0)
          return;
        CollectionCallback callback = mCollectionCallback;
        if (callback == null)
          return;
        // Cleared before invoking, so a callback that starts a new collection keeps its new
        // callback.
        mCollectionCallback = null;
        int added = 0;
        // Only status 0 adopts the collection; any other status is reported as is with zero added.
        if (status == 0)
        {
          try
          {
            added = nativeAdoptCollection(mNativeEngine, collectionToken,
                mPreserveCollectionProgress);
          }
          catch (RuntimeException exception)
          {
            // An adoption failure is reported as status 2 with the exception message, replacing
            // the original status.
            callback.onCollected(2, 0, exception.getMessage());
            return;
          }
        }
        callback.onCollected(status, added, message);
      }
      finally
      {
        nativeReleaseCollection(collectionToken);
      }
    };
    // On the main thread the completion runs synchronously, inside this call.
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      completion.run();
    }
    else if (!new Handler(Looper.getMainLooper()).post(completion))
    {
      // A rejected post means the runnable never runs and its finally never releases the token, so
      // release it here.
      nativeReleaseCollection(collectionToken);
      StoryLog.warning("Main looper rejected route collection completion");
    }
  }

  @Override
  public void close()
  {
    // Cancel while the handle is still set, so the engine-side cancel runs and pending completions
    // see a new generation.
    cancelRouteCollection();
    if (mNativeEngine != 0)
      nativeDestroy(mNativeEngine);
    // Zeroing makes a second close skip destroy and makes later completions return early.
    mNativeEngine = 0;
  }

  public byte[] lookupRequest()
  {
    return nativeLookupRequest(mNativeEngine);
  }

  public byte[] routeRequest(String deviceId, int ahead)
  {
    return nativeRouteRequest(mNativeEngine, deviceId, ahead);
  }

  public byte[] positionRequest()
  {
    return nativePositionRequest(mNativeEngine);
  }

  public String takeLookupResponse(int httpStatus, byte[] body)
  {
    return nativeTakeLookupResponse(mNativeEngine, httpStatus, body);
  }

  public String takeRouteResponse(int httpStatus, byte[] body)
  {
    return nativeTakeRouteResponse(mNativeEngine, httpStatus, body);
  }

  public long registeredRouteId(int httpStatus, byte[] body)
  {
    // Uses only the status and body, not the handle, as does serverError.
    return nativeRegisteredRouteId(httpStatus, body);
  }

  public String routeStoriesPath(int first, int count)
  {
    return nativeRouteStoriesPath(mNativeEngine, first, count);
  }

  public int routePoint()
  {
    return nativeRoutePoint(mNativeEngine);
  }

  public long routeId()
  {
    return nativeRouteId(mNativeEngine);
  }

  public int routePointCount()
  {
    return nativeRoutePointCount(mNativeEngine);
  }

  public String prepareRoutePath()
  {
    return nativePrepareRoutePath(mNativeEngine);
  }

  public String takePrepareResponse(int httpStatus, byte[] body)
  {
    return nativeTakePrepareResponse(mNativeEngine, httpStatus, body);
  }

  public StoryRoutePreparation preparation(SavedSegment saved)
  {
    return nativePreparation(mNativeEngine, saved);
  }

  public RouteStoriesToKeep takeRouteStoriesResponse(int httpStatus, byte[] body)
  {
    return nativeTakeRouteStoriesResponse(mNativeEngine, httpStatus, body);
  }

  public StoryToKeep[] storiesOfCurrentPointToKeep()
  {
    return nativeStoriesOfCurrentPointToKeep(mNativeEngine);
  }

  /// The place identity is passed to the engine as UTF-8 bytes.
  public void restoreStory(byte[] body, String placeIdentity)
  {
    // A null placeIdentity throws NullPointerException before the engine is called.
    nativeRestoreStory(mNativeEngine, body, placeIdentity.getBytes(StandardCharsets.UTF_8));
  }

  public boolean useKeptStories()
  {
    return nativeUseKeptStories(mNativeEngine);
  }

  @Keep
  public interface SavedSegment
  {
    boolean has(StorySegment segment);
  }

  public void clearCachedStories()
  {
    nativeClearCachedStories(mNativeEngine);
  }

  public boolean needsPolling()
  {
    return nativeNeedsPolling(mNativeEngine);
  }

  public boolean waitsForSegment()
  {
    return nativeWaitsForSegment(mNativeEngine);
  }

  public boolean limitReached()
  {
    return nativeLimitReached(mNativeEngine);
  }

  public StorySegment nextSegment()
  {
    return nativeNextSegment(mNativeEngine);
  }

  public StoryPlayerState player()
  {
    return nativePlayer(mNativeEngine);
  }

  public boolean moveHierarchy(StorySegment expected, boolean forward)
  {
    return nativeMoveHierarchy(mNativeEngine, expected, forward);
  }

  public boolean moveFragment(StorySegment expected, boolean forward)
  {
    return nativeMoveFragment(mNativeEngine, expected, forward);
  }

  public void resetPlayed()
  {
    nativeResetPlayed(mNativeEngine);
  }

  public void startedSegment(StorySegment segment)
  {
    nativeStartedSegment(mNativeEngine, segment);
  }

  public void finishedSegment(StorySegment segment)
  {
    nativeFinishedSegment(mNativeEngine, segment);
  }

  public void interruptedSegment()
  {
    nativeInterruptedSegment(mNativeEngine);
  }

  public void skipStory(String key)
  {
    nativeSkipStory(mNativeEngine, key);
  }

  public StoryPlace[] places()
  {
    return nativePlaces(mNativeEngine);
  }

  public ShownStory shown()
  {
    return nativeShown(mNativeEngine);
  }

  public String serverError(int httpStatus, byte[] body)
  {
    return nativeServerError(httpStatus, body);
  }
}
