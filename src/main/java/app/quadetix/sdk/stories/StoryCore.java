/*
 * Keeps all story-engine state in Java. Each handle from nativeCreate indexes an Engine in a
 * static map, and every static native method looks its engine up by that handle. The caller builds
 * request bodies and paths here, sends them to the story server, and hands the status and body
 * back to the matching nativeTake method, which parses place objects and updates the engine. A
 * planner turns positions into KEEP, POINT or PATH plans. A collected route is laid out as points
 * 100 m apart and adopted by token. Lookups, kept stories and route pages fill the place lists
 * that the player walks, keeping progress per story key and generation. A separate selection
 * previews one place's hierarchy under token and revision checks.
 */
package app.quadetix.sdk.stories;

import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.routing.RouteGeometry;
import app.quadetix.sdk.routing.RoutingController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The story engine behind StoryEngine: focus, planner, route, place hierarchy, player and place
 * preview. A handle from nativeCreate names one engine state.
 *
 * Story server format. Bodies are UTF-8 JSON; paths are appended to the server address. Any 2xx
 * answer may also carry the top-level "policy", "allowance" and "generation" objects that
 * StoryPolicy reads; the engine ignores them. Every non-2xx answer has the body
 * {"message": "Route 17 is unknown"} (serverError gives the message, else "HTTP <status>"):
 * 400 for a bad request body, 404 for an unknown route, 429 when busy (the app asks again later).
 *
 * Place object: one place with its story. A lookup answer and a route-stories page list them; the
 * app keeps a ready one as is (StoryToKeep.mJson, read back by StoryCache and restoreStory).
 *   {"place": "place/1042", "name": "Old Mill", "latitude": 55.7512, "longitude": 37.6184,
 *    "radius_m": 150, "status": "ready",
 *    "key": "3f5a...(64 lowercase hex digits)...c9", "title": "The Old Mill",
 *    "generated_at": "2026-12-16T05:40:00+00:00",
 *    "source": {"kind": "wikipedia", "links": [{"title": "Old Mill", "url": "https://..."}],
 *               "notes": ["Shortened from the article"]},
 *    "segments": [{"text": "The mill was built in 1820.", "audio": "/api/v1/stories/3f5a...c9/audio/0"},
 *                 {"text": "It ground grain for a century.", "audio": "/api/v1/stories/3f5a...c9/audio/1"}]}
 *   "place" is the place identity, "radius_m" the radius of the circle the place covers (a point
 *   lies in a place when it is within radius_m of its centre). "status" is one of
 *   queued | running (the story is being made; poll again), ready (title, generated_at, source,
 *   segments present), empty (nothing to tell), failed (with "error": "text"), not_queued (not
 *   made because the generation limit is reached). "key" is present for every status except
 *   empty; "source.kind" is none | wikipedia | map | web. "generated_at" is ISO-8601 with an
 *   offset; a new generation of a story has a new generated_at.
 *
 * POST /api/v1/stories/lookup: the places at a point, for the focus, the route position or a
 *   previewed place. "name" only for a chosen map feature.
 *   request  {"latitude": 55.7512, "longitude": 37.6184, "name": "Old Mill"}
 *   200      {"places": [place object, ...], "limit_reached": false}
 *   The places are the hierarchy at the point, innermost (smallest radius) first, e.g. the mill,
 *   then the district, then the city. With "name", the hierarchy starts at the innermost place of
 *   that name when there is one. A lookup queues the places whose story is not made yet
 *   (status queued), unless the limit is reached (status not_queued, "limit_reached": true).
 *
 * POST /api/v1/routes: registers the collected route, given as route points in route order.
 *   request  {"device_id": "d41d8cd9", "ahead": 20,
 *             "points": [[55.7512, 37.6184], [55.7520, 37.6190], ...]}
 *   201      {"route_id": 17, "points": 57}
 *   Route points lie about 100 m apart. "ahead": from each reported position, the server makes
 *   the stories of the places at the next 20 route points. route_id is a positive integer.
 *
 * POST /api/v1/routes/{id}/position: the user's route point on that route.
 *   request  {"point": 12, "latitude": 55.7580, "longitude": 37.6250, "speed_mps": 8.5}
 *   200      {}
 *
 * GET /api/v1/routes/{id}/stories?from=0&count=150: one page, the places of route points
 *   from .. from + count - 1.
 *   200      {"from": 0, "count": 150, "stories": [place object + "point": 3, ...],
 *             "limit_reached": false}
 *   A place is at a route point when the point lies in it; each place is listed once, at the
 *   first such point, in route order. Places of every status are listed.
 *
 * POST /api/v1/routes/{id}/prepare (no body): queues the stories of every place of the route.
 *   202      {"queued": 12, "limit_reached": false}
 *
 * DELETE /api/v1/routes/{id}: 204, no body.
 *
 * GET {segment audio}?format=mp3: 200 with the MP3 bytes (audio/mpeg).
 */
final class StoryCore
{
  /** Route points are laid about this far apart along a collected route. */
  private static final double ROUTE_POINT_METERS = 100;
  /** The planner counts a fix as movement from this speed, with a heading. */
  private static final double MOVING_MPS = 1.0;
  /** Two headings within this many degrees make steady movement. */
  private static final double STEADY_DEGREES = 30;
  /**
   * This Earth radius is used both by the haversine distance in meters and by the flat projection
   * in nativePlan.
   */
  private static final double EARTH_METERS = 6_371_000;

  /**
   * One counter hands out both engine handles and collection tokens, starting at 1, so neither is
   * ever 0 and a token never equals a handle.
   */
  private static final AtomicLong sLastHandle = new AtomicLong();
  /**
   * Live engines by handle. After nativeDestroy, the engine lookup finds nothing for that handle.
   */
  private static final Map<Long, Engine> sEngines = new ConcurrentHashMap<>();
  /** Collected routes waiting for nativeAdoptCollection, by collection token. */
  private static final Map<Long, Route> sCollections = new ConcurrentHashMap<>();

  /** A place with its story, read from a place object. */
  private static final class Place
  {
    final JSONObject mJson;
    final String mIdentity;
    final String mName;
    final String mServerStatus;
    final StoryPlace.Status mStatus;
    final String mKey;
    final String mError;
    final double mLatitude;
    final double mLongitude;
    final double mRadius;
    final String mTitle;
    final String mGeneratedAt;
    final ShownStory.SourceKind mSourceKind;
    final ShownStory.Link[] mLinks;
    final String[] mNotes;
    final String[] mTexts;
    final String[] mAudio;

    /**
     * Throws JSONException when a required field is absent, and IllegalArgumentException when
     * status or source.kind is not an enum name; callers catch both. title, generated_at and
     * segments are required only for a ready place.
     */
    Place(JSONObject json, String identity) throws JSONException
    {
      mJson = json;
      mIdentity = identity;
      mName = json.getString("name");
      mServerStatus = json.getString("status");
      // A place left unqueued by the generation limit shows as failed, with the limit as its error.
      final boolean limited = mServerStatus.equals("not_queued");
      // For example, "running" upper-cases to RUNNING, while a status that is not an enum name
      // makes valueOf throw.
      mStatus = limited ? StoryPlace.Status.FAILED : StoryPlace.Status.valueOf(mServerStatus.toUpperCase(Locale.ROOT));
      // This is null, not an empty string, when the answer has no key, as for an empty place.
      mKey = json.optString("key", null);
      mError = limited ? "Story limit reached" : json.optString("error");
      mLatitude = json.getDouble("latitude");
      mLongitude = json.getDouble("longitude");
      mRadius = json.getDouble("radius_m");
      final boolean ready = mStatus == StoryPlace.Status.READY;
      mTitle = ready ? json.getString("title") : null;
      mGeneratedAt = ready ? json.getString("generated_at") : null;
      final JSONObject source = ready ? json.optJSONObject("source") : null;
      // A ready place with no source object counts as NONE, and its links and notes are then empty
      // arrays, never null.
      mSourceKind = source == null ? ShownStory.SourceKind.NONE :
          ShownStory.SourceKind.valueOf(source.optString("kind", "none").toUpperCase(Locale.ROOT));
      final JSONArray links = source == null ? null : source.optJSONArray("links");
      mLinks = new ShownStory.Link[links == null ? 0 : links.length()];
      for (int i = 0; i < mLinks.length; ++i)
        mLinks[i] = new ShownStory.Link(links.getJSONObject(i).getString("title"),
                                        links.getJSONObject(i).getString("url"));
      final JSONArray notes = source == null ? null : source.optJSONArray("notes");
      mNotes = new String[notes == null ? 0 : notes.length()];
      for (int i = 0; i < mNotes.length; ++i)
        mNotes[i] = notes.getString(i);
      // The text and audio arrays always have the same length, with segment i pairing text i with
      // audio path i. A place that is not ready has neither.
      final JSONArray segments = ready ? json.getJSONArray("segments") : null;
      mTexts = new String[segments == null ? 0 : segments.length()];
      mAudio = new String[mTexts.length];
      for (int i = 0; i < mTexts.length; ++i)
      {
        mTexts[i] = segments.getJSONObject(i).getString("text");
        mAudio[i] = segments.getJSONObject(i).getString("audio");
      }
    }

    boolean hasStory()
    {
      // A ready place with zero segments is not a story, so it is never told, kept or offered to
      // play.
      return mStatus == StoryPlace.Status.READY && mTexts.length > 0;
    }

    boolean making()
    {
      return mStatus == StoryPlace.Status.QUEUED || mStatus == StoryPlace.Status.RUNNING;
    }

    boolean covers(double latitude, double longitude)
    {
      // The test is inclusive: a point exactly radius_m from the centre lies in the place.
      return meters(mLatitude, mLongitude, latitude, longitude) <= mRadius;
    }

    /** A segment of the story, without a playback token. */
    StorySegment segment(int index)
    {
      // Used to check saved audio and to list route audio, so it carries no playback token, unlike
      // segment(e, story, index).
      return new StorySegment(mKey, mGeneratedAt, index, mAudio[index]);
    }

    StoryToKeep toKeep()
    {
      // The whole place object is kept as UTF-8 JSON, which nativeRestoreStory parses back into a
      // Place.
      return new StoryToKeep(mKey, mGeneratedAt, mIdentity, mJson.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /** A collected route: route points as latitude/longitude pairs and the meters to each. */
  private static final class Route
  {
    final double[] mPoints;
    final double[] mMeters;

    /**
     * points holds latitude, longitude pairs, so count is half its length. mMeters[i] is the
     * running haversine distance from point 0, with mMeters[0] = 0; for example, three points 100
     * m apart give 0, 100 and 200.
     */
    Route(double[] points)
    {
      mPoints = points;
      mMeters = new double[points.length / 2];
      for (int i = 1; i < mMeters.length; ++i)
        mMeters[i] = mMeters[i - 1] + meters(points[2 * i - 2], points[2 * i - 1], points[2 * i], points[2 * i + 1]);
    }

    int count()
    {
      return mMeters.length;
    }
  }

  /** A previewed place: its hierarchy once looked up, and the level shown. */
  private static final class Selection
  {
    final long mToken;
    final String mName;
    final double mLatitude;
    final double mLongitude;
    /**
     * Bumped by each taken lookup answer, level choice and skip. Actions pass the revision they
     * saw and are refused once it has changed.
     */
    long mRevision;
    /**
     * The number of the latest lookup begun; only the answer carrying this number is taken.
     */
    long mRequest;
    List<Place> mPlaces = new ArrayList<>();
    /**
     * Index into mPlaces of the level shown, where 0 is the innermost.
     */
    int mDepth;

    Selection(long token, String name, double latitude, double longitude)
    {
      mToken = token;
      mName = name;
      mLatitude = latitude;
      mLongitude = longitude;
    }

    Place place()
    {
      // Null until a lookup answer has listed places.
      return mPlaces.isEmpty() ? null : mPlaces.get(mDepth);
    }
  }

  private static final class Engine
  {
    /**
     * Set by nativeConfigurePlanner. It is how far a position must move from the anchor before a
     * new plan, and also the farthest a position may lie from the route and still snap to it.
     */
    double mPassingMeters;
    /**
     * How far along the heading a PATH plan reaches.
     */
    double mBridgingMeters;
    boolean mPlanned;
    /**
     * Whether the current anchor has already produced a PATH, so steady movement gives at most one
     * PATH per anchor.
     */
    boolean mPathPlanned;
    double mAnchorLatitude;
    double mAnchorLongitude;
    /**
     * The last moving heading in degrees, or -1 when the last position was not moving; steadiness
     * is judged against it.
     */
    double mHeading = -1;

    /**
     * Set by every planner or route position. collect centres its window on the last one.
     */
    boolean mKnowsPosition;
    double mLatitude;
    double mLongitude;
    /**
     * The point that stories are looked up at while no route is adopted.
     */
    boolean mHasFocus;
    double mFocusLatitude;
    double mFocusLongitude;

    Route mRoute;
    /**
     * The server's id for the registered route, or 0 while none is registered.
     */
    long mRouteId;
    /**
     * Index of the snapped route point, or -1 until a position snaps. While it is -1, position and
     * lookup requests fall back to the route's first point.
     */
    int mRoutePoint = -1;
    double mRouteLatitude;
    double mRouteLongitude;
    double mSpeed;
    /**
     * One flag per route point, set as route-story pages list that point.
     */
    boolean[] mCovered;
    /**
     * Route places by identity. When a place is listed again it replaces the earlier entry but
     * keeps its first position in the order.
     */
    final Map<String, Place> mRoutePlaces = new LinkedHashMap<>();
    boolean mRouteLimit;

    /**
     * The current hierarchy, innermost first, taken from the last lookup answer or from kept
     * stories.
     */
    List<Place> mPlaces = new ArrayList<>();
    boolean mLimit;
    /** Ready places the app keeps, by place identity: the stories told when offline. */
    final Map<String, Place> mKept = new HashMap<>();

    /**
     * Count of told segments per story key and generation (see toldKey), so a regenerated story
     * starts untold.
     */
    final Map<String, Integer> mTold = new HashMap<>();
    /**
     * Skipped story keys; a skip covers every generation of that story.
     */
    final Set<String> mSkipped = new HashSet<>();
    /**
     * The story being told, or the one last placed by moveTo. It is cleared when that story is
     * skipped.
     */
    Place mCursor;
    /**
     * Index of the segment playing at the cursor, or -1 when none is playing.
     */
    int mSpeaking = -1;
    /**
     * Bumped by every cursor move and every started segment, and stamped onto player segments, so
     * segments handed out before a bump carry an older token.
     */
    long mPlaybackToken = 1;

    Selection mSelection;
    /**
     * The last preview token handed out. Tokens start at 1, so 0 stands for no preview.
     */
    long mLastSelection;
  }

  private static Engine engine(long handle)
  {
    return sEngines.get(handle);
  }

  static long nativeCreate()
  {
    final long handle = sLastHandle.incrementAndGet();
    sEngines.put(handle, new Engine());
    return handle;
  }

  static void nativeDestroy(long engine)
  {
    sEngines.remove(engine);
  }

  // Planner and focus //////////////////////////////////////////////////////

  static void nativeConfigurePlanner(long engine, double minPassing, double maxPassing, double minBridging,
                                     double maxBridging, double minStitch, double maxStitch,
                                     double storyMaxRoute, int loadMode, double loadTolerance)
  {
    // This planner needs only how far a move passes the last plan and how far a path reaches.
    final Engine e = engine(engine);
    e.mPassingMeters = maxPassing;
    e.mBridgingMeters = minBridging;
  }

  /**
   * A first fix, or a move past the passing distance without steady movement, gives POINT; steady
   * movement with a heading gives PATH once, and again after each move past the passing distance.
   */
  static StoryPlan nativePlan(long engine, double headingDegrees, double speedMps, double scoreLatitude,
                              double scoreLongitude)
  {
    final Engine e = engine(engine);
    e.mKnowsPosition = true;
    e.mLatitude = scoreLatitude;
    e.mLongitude = scoreLongitude;
    // Movement needs both a heading (a negative heading means none) and at least 1 m/s.
    final boolean moving = headingDegrees >= 0 && speedMps >= MOVING_MPS;
    // Steady movement needs two moving positions in a row whose headings are within 30 degrees.
    // For example, 350 and 10 are 20 apart through degreesBetween, so they count.
    final boolean steady = moving && e.mHeading >= 0 && degreesBetween(headingDegrees, e.mHeading) <= STEADY_DEGREES;
    e.mHeading = moving ? headingDegrees : -1;
    // Before the first plan there is no anchor, so the first position always counts as passed.
    final boolean passed = !e.mPlanned ||
                           meters(e.mAnchorLatitude, e.mAnchorLongitude, scoreLatitude, scoreLongitude) > e.mPassingMeters;
    // KEEP comes back when the anchor is not passed and no PATH is due. For example, with a
    // passing distance of 200 m, a steady position 150 m from an anchor that already gave a PATH
    // keeps the plan.
    if (!passed && !(steady && !e.mPathPlanned))
      return new StoryPlan(StoryPlan.Kind.KEEP.ordinal(), null, null);
    e.mPlanned = true;
    // A POINT clears the path flag, so the next steady position near this anchor can still give a
    // PATH.
    e.mPathPlanned = steady;
    e.mAnchorLatitude = scoreLatitude;
    e.mAnchorLongitude = scoreLongitude;
    if (!steady)
      return new StoryPlan(StoryPlan.Kind.POINT.ordinal(), new double[] {scoreLatitude, scoreLongitude}, null);
    final double bearing = Math.toRadians(headingDegrees);
    // The bridging distance is projected flat along the bearing. For example, 1000 m due north
    // adds about 0.009 degrees of latitude. The longitude step is divided by cos(latitude) so it
    // stays the same number of meters.
    final double reach = e.mBridgingMeters / EARTH_METERS;
    final double endLatitude = scoreLatitude + Math.toDegrees(reach * Math.cos(bearing));
    final double endLongitude = scoreLongitude +
                                Math.toDegrees(reach * Math.sin(bearing) / Math.cos(Math.toRadians(scoreLatitude)));
    return new StoryPlan(StoryPlan.Kind.PATH.ordinal(), null,
                         new double[] {scoreLatitude, scoreLongitude, endLatitude, endLongitude});
  }

  static void nativeResetPlanner(long engine)
  {
    final Engine e = engine(engine);
    // Clearing these makes the next position plan as a first position again; the last known
    // position is kept.
    e.mPlanned = false;
    e.mPathPlanned = false;
    e.mHeading = -1;
  }

  static boolean nativeContinueAtPoint(long engine, double latitude, double longitude)
  {
    final Engine e = engine(engine);
    // Returns false only for a repeat: no route is adopted and the focus is already within 1 m of
    // this point. Otherwise the focus moves and dropRoute clears any route, including a route id
    // kept by nativeStopRoute.
    if (e.mRoute == null && e.mHasFocus && meters(e.mFocusLatitude, e.mFocusLongitude, latitude, longitude) < 1)
      return false;
    e.mHasFocus = true;
    e.mFocusLatitude = latitude;
    e.mFocusLongitude = longitude;
    dropRoute(e);
    return true;
  }

  // Route //////////////////////////////////////////////////////////////////

  /**
   * Collects inline and completes through StoryEngine.onNativeRouteCollected. The route keeps its
   * points from behindMeters before the last known position; a given line, being only a guess,
   * also ends aheadMeters after it.
   */
  static void nativeCollectRoute(long engine, double[] path, double behindMeters, double aheadMeters,
                                 long generation, StoryEngine callback)
  {
    final Engine e = engine(engine);
    // A null path means the active navigation route is collected instead, and only a given path is
    // cut off ahead.
    final double[] line = path != null ? path : navigationRoute();
    // Fewer than four values means fewer than two points, so no route is made and collect is not
    // called.
    final Route route = line.length < 4 ? null :
        collect(e, line, behindMeters, path != null ? aheadMeters : Double.POSITIVE_INFINITY);
    // A token is drawn even when no route was made, so the callback always receives one; only a
    // made route can be adopted with it.
    final long token = sLastHandle.incrementAndGet();
    if (route != null)
      sCollections.put(token, route);
    try
    {
      // The completion runs synchronously, before this method returns, with the generation, a
      // status of 0 with a route or 1 without, the token and an error text.
      final Method completion = StoryEngine.class.getDeclaredMethod("onNativeRouteCollected", long.class, int.class,
                                                                    long.class, String.class);
      completion.setAccessible(true);
      completion.invoke(callback, generation, route == null ? 1 : 0, token,
                        route == null ? "The route has no points" : null);
    }
    catch (InvocationTargetException exception)
    {
      // An unchecked exception from the callback is rethrown unchanged and anything else is
      // wrapped, so the caller sees the callback's own failure.
      if (exception.getCause() instanceof RuntimeException)
        throw (RuntimeException) exception.getCause();
      throw new IllegalStateException(exception.getCause());
    }
    catch (ReflectiveOperationException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  private static double[] navigationRoute()
  {
    // Flattens the junctions of the routing geometry into latitude, longitude pairs, the same
    // layout a given path uses.
    final RouteGeometry geometry = RoutingController.get().getRouteGeometry();
    final double[] line = new double[2 * geometry.getPointCount()];
    for (int i = 0; i < geometry.getPointCount(); ++i)
    {
      line[2 * i] = geometry.mJunctions[i].mLat;
      line[2 * i + 1] = geometry.mJunctions[i].mLon;
    }
    return line;
  }

  /** Lays route points along the line and keeps those within the window; null when fewer than two. */
  private static Route collect(Engine e, double[] line, double behindMeters, double aheadMeters)
  {
    final List<Double> points = new ArrayList<>();
    points.add(line[0]);
    points.add(line[1]);
    // left is the distance still needed to reach the next route point. It carries over across the
    // line's vertices, so points stay 100 m apart along the whole line, not per segment.
    double left = ROUTE_POINT_METERS;
    for (int i = 2; i < line.length; i += 2)
    {
      final double length = meters(line[i - 2], line[i - 1], line[i], line[i + 1]);
      double done = 0;
      // For example, a first segment of 250 m lays points at 100 m and 200 m, and the next segment
      // then needs only 100 - 50 = 50 m for its first point.
      while (length - done >= left)
      {
        done += left;
        // Linear interpolation in degrees between the segment's ends, at the fraction done /
        // length.
        points.add(line[i - 2] + (line[i] - line[i - 2]) * done / length);
        points.add(line[i - 1] + (line[i + 1] - line[i - 1]) * done / length);
        left = ROUTE_POINT_METERS;
      }
      left -= length - done;
    }
    // The line's last vertex is added unless it fell exactly on a laid point, in which case left
    // is back at a full 100 m.
    if (left < ROUTE_POINT_METERS)
    {
      points.add(line[line.length - 2]);
      points.add(line[line.length - 1]);
    }
    final double[] all = new double[points.size()];
    for (int i = 0; i < all.length; ++i)
      all[i] = points.get(i);
    final Route whole = new Route(all);
    // The window is centred on the route point nearest the last known position, or on the start
    // when no position is known.
    final double here = e.mKnowsPosition ? whole.mMeters[nearestPoint(whole, e.mLatitude, e.mLongitude)] : 0;
    int first = 0;
    int last = whole.count() - 1;
    // Trims points more than behindMeters before here and more than aheadMeters after it. For
    // example, with here at 500 m and behind at 200 m, points before 300 m are dropped.
    while (first < last && whole.mMeters[first] < here - behindMeters)
      ++first;
    while (last > first && whole.mMeters[last] > here + aheadMeters)
      --last;
    // A window of fewer than two points gives no route.
    if (last - first < 1)
      return null;
    // The kept points are rebuilt into a new Route, so its meters count again from 0.
    return new Route(Arrays.copyOfRange(all, 2 * first, 2 * last + 2));
  }

  static void nativeCancelCollection(long engine)
  {
    // Collection completes inside nativeCollectRoute, so none is ever left running.
  }

  static int nativeAdoptCollection(long engine, long collectionToken, boolean preserveProgress)
  {
    // The collection stays in sCollections after adoption until nativeReleaseCollection is called,
    // so the same token can be adopted again.
    final Route route = sCollections.get(collectionToken);
    if (route == null)
      throw new IllegalStateException("The collected route is gone");
    final Engine e = engine(engine);
    // Dropping first clears the old route id, coverage and route places before the new route takes
    // their place.
    dropRoute(e);
    e.mRoute = route;
    e.mCovered = new boolean[route.count()];
    // A new trip tells every story afresh.
    if (!preserveProgress)
    {
      e.mTold.clear();
      e.mSkipped.clear();
    }
    // Returns the number of route points.
    return route.count();
  }

  static void nativeReleaseCollection(long collectionToken)
  {
    sCollections.remove(collectionToken);
  }

  /**
   * Puts every route field back to the state with no route. Focus, places, kept stories and told
   * progress are left as they are.
   */
  private static void dropRoute(Engine e)
  {
    e.mRoute = null;
    e.mRouteId = 0;
    e.mRoutePoint = -1;
    e.mCovered = null;
    e.mRoutePlaces.clear();
    e.mRouteLimit = false;
  }

  static boolean nativeHasRoute(long engine)
  {
    return engine(engine).mRoute != null;
  }

  /** Keeps the server's route id: the service deletes that route when the focus next moves to a point. */
  static void nativeStopRoute(long engine)
  {
    final Engine e = engine(engine);
    final long routeId = e.mRouteId;
    dropRoute(e);
    e.mRouteId = routeId;
  }

  /** Snaps the position to the route; taken when it lies near the route and reaches another route point. */
  static boolean nativeUpdateRoutePosition(long engine, double latitude, double longitude, double speed)
  {
    final Engine e = engine(engine);
    // The position is recorded even without a route, so a later collect can centre its window on
    // it.
    e.mKnowsPosition = true;
    e.mLatitude = latitude;
    e.mLongitude = longitude;
    if (e.mRoute == null)
      return false;
    final double[] points = e.mRoute.mPoints;
    double best = Double.MAX_VALUE;
    int point = 0;
    for (int i = 0; i + 1 < e.mRoute.count(); ++i)
    {
      // Projects onto the leg from point i to i + 1 in a flat frame around point i.
      final double scale = Math.cos(Math.toRadians(points[2 * i]));
      final double legX = (points[2 * i + 3] - points[2 * i + 1]) * scale;
      final double legY = points[2 * i + 2] - points[2 * i];
      final double x = (longitude - points[2 * i + 1]) * scale;
      final double y = latitude - points[2 * i];
      final double squared = legX * legX + legY * legY;
      // t is clamped to the leg, and a zero-length leg snaps to its start. For example, a position
      // halfway along a leg gives t = 0.5.
      final double t = squared == 0 ? 0 : Math.max(0, Math.min(1, (x * legX + y * legY) / squared));
      final double snappedLatitude = points[2 * i] + t * (points[2 * i + 2] - points[2 * i]);
      final double snappedLongitude = points[2 * i + 1] + t * (points[2 * i + 3] - points[2 * i + 1]);
      final double away = meters(latitude, longitude, snappedLatitude, snappedLongitude);
      if (away < best)
      {
        best = away;
        // The snap is credited to the nearer of the leg's two route points: t below 0.5 picks
        // point i, otherwise point i + 1.
        point = t < 0.5 ? i : i + 1;
        e.mRouteLatitude = snappedLatitude;
        e.mRouteLongitude = snappedLongitude;
      }
    }
    // A position farther than the passing distance from every leg returns false and leaves the
    // route point and speed unchanged.
    if (best > e.mPassingMeters)
      return false;
    e.mSpeed = speed;
    // True only when the snapped point differs from the previous one, for example on the first
    // snap after -1.
    final boolean moved = point != e.mRoutePoint;
    e.mRoutePoint = point;
    return moved;
  }

  static int nativeRoutePoint(long engine)
  {
    // A route point of -1, before any snap, reads as 0, the route start.
    return Math.max(0, engine(engine).mRoutePoint);
  }

  static int nativeRoutePointCount(long engine)
  {
    final Engine e = engine(engine);
    return e.mRoute == null ? 0 : e.mRoute.count();
  }

  static long nativeRouteId(long engine)
  {
    return engine(engine).mRouteId;
  }

  static byte[] nativeRouteRequest(long engine, String deviceId, int ahead)
  {
    final Engine e = engine(engine);
    if (e.mRoute == null)
      return null;
    try
    {
      // Sends every route point as a [latitude, longitude] pair in route order, as the POST
      // /api/v1/routes body expects.
      final JSONArray points = new JSONArray();
      for (int i = 0; i < e.mRoute.count(); ++i)
        points.put(new JSONArray().put(e.mRoute.mPoints[2 * i]).put(e.mRoute.mPoints[2 * i + 1]));
      return bytes(new JSONObject().put("device_id", deviceId).put("ahead", ahead).put("points", points));
    }
    catch (JSONException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  static String nativeTakeRouteResponse(long engine, int httpStatus, byte[] body)
  {
    final String error = nativeServerError(httpStatus, body);
    if (error != null)
      return error;
    // A 2xx answer without a positive route_id counts as a failure and leaves the stored id
    // unchanged.
    final long routeId = nativeRegisteredRouteId(httpStatus, body);
    if (routeId == 0)
      return "The server gave no route id";
    engine(engine).mRouteId = routeId;
    return null;
  }

  static long nativeRegisteredRouteId(int httpStatus, byte[] body)
  {
    if (httpStatus / 100 != 2)
      return 0;
    try
    {
      // Negative ids clamp to 0, and an absent or unreadable id also gives 0, so 0 always means no
      // usable id.
      return Math.max(0, json(body).getLong("route_id"));
    }
    catch (JSONException exception)
    {
      return 0;
    }
  }

  static byte[] nativePositionRequest(long engine)
  {
    final Engine e = engine(engine);
    final boolean placed = e.mRoutePoint >= 0;
    try
    {
      // Before the first snap, point 0 is sent with the route's first point as the position.
      return bytes(new JSONObject().put("point", Math.max(0, e.mRoutePoint))
                       .put("latitude", placed ? e.mRouteLatitude : e.mRoute.mPoints[0])
                       .put("longitude", placed ? e.mRouteLongitude : e.mRoute.mPoints[1])
                       .put("speed_mps", e.mSpeed));
    }
    catch (JSONException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  static String nativeRouteStoriesPath(long engine, int first, int count)
  {
    return "/api/v1/routes/" + engine(engine).mRouteId + "/stories?from=" + first + "&count=" + count;
  }

  static RouteStoriesToKeep nativeTakeRouteStoriesResponse(long engine, int httpStatus, byte[] body)
  {
    final Engine e = engine(engine);
    String error = nativeServerError(httpStatus, body);
    if (error == null)
    {
      try
      {
        final JSONObject answer = json(body);
        // Every place is parsed before any engine state changes, so an unreadable answer leaves
        // coverage, route places and the limit flag untouched.
        final List<Place> places = places(answer.getJSONArray("stories"));
        final int from = answer.getInt("from");
        // Marks the page's points as covered, clamped to the route length. For example, from 0
        // with count 150 on a 57-point route marks all 57 points.
        for (int i = from; i < from + answer.getInt("count") && i < e.mCovered.length; ++i)
          e.mCovered[i] = true;
        e.mRouteLimit = answer.optBoolean("limit_reached");
        final List<StorySegment> segments = new ArrayList<>();
        for (final Place place : places)
        {
          e.mRoutePlaces.put(place.mIdentity, place);
          // Only ready places with segments add their audio, each segment without a playback
          // token.
          for (int i = 0; place.hasStory() && i < place.mAudio.length; ++i)
            segments.add(place.segment(i));
        }
        keep(e, places);
        // Ready places also go into mKept for telling offline, and they are returned so the app
        // can store them.
        return new RouteStoriesToKeep(toKeep(places), segments.toArray(new StorySegment[0]), null);
      }
      catch (JSONException | IllegalArgumentException exception)
      {
        error = unreadable(exception);
      }
    }
    // On error nothing is returned to keep. The error is the server's message, "HTTP <status>", or
    // the unreadable-answer text.
    return new RouteStoriesToKeep(new StoryToKeep[0], new StorySegment[0], error);
  }

  static String nativePrepareRoutePath(long engine)
  {
    return "/api/v1/routes/" + engine(engine).mRouteId + "/prepare";
  }

  static String nativeTakePrepareResponse(long engine, int httpStatus, byte[] body)
  {
    final String error = nativeServerError(httpStatus, body);
    if (error != null)
      return error;
    try
    {
      // Only the limit flag is read from the answer; the queued count is not used.
      engine(engine).mRouteLimit = json(body).optBoolean("limit_reached");
      return null;
    }
    catch (JSONException exception)
    {
      return unreadable(exception);
    }
  }

  /** Counts the route places the pages have listed; the coverage is the run of paged points from the start. */
  static StoryRoutePreparation nativePreparation(long engine, StoryEngine.SavedSegment saved)
  {
    final Engine e = engine(engine);
    int prepared = 0, inProgress = 0, notQueued = 0, audioMissing = 0, failed = 0;
    for (final Place place : e.mRoutePlaces.values())
    {
      // Each listed place counts once, checked in this order: being made, not queued because of
      // the limit, failed, ready with some segment audio not saved. Anything else counts as
      // prepared, which includes empty places and fully saved ready ones.
      if (place.making())
        ++inProgress;
      else if (place.mServerStatus.equals("not_queued"))
        ++notQueued;
      else if (place.mStatus == StoryPlace.Status.FAILED)
        ++failed;
      else if (place.hasStory() && !allSaved(place, saved))
        ++audioMissing;
      else
        ++prepared;
    }
    // Coverage counts only the unbroken run from point 0. For example, flags true, true, false,
    // true give covered = 2.
    int covered = 0;
    while (e.mCovered != null && covered < e.mCovered.length && e.mCovered[covered])
      ++covered;
    final boolean full = e.mCovered != null && covered == e.mCovered.length;
    // The covered distance is the meters to the last covered point; covered = 2 with points 100 m
    // apart gives 100 m. Without a route, covered is 0 and full is false.
    return new StoryRoutePreparation(e.mRoutePlaces.size(), prepared, inProgress, notQueued, audioMissing, failed,
                                     e.mRouteLimit, full, covered == 0 ? 0 : e.mRoute.mMeters[covered - 1]);
  }

  private static boolean allSaved(Place place, StoryEngine.SavedSegment saved)
  {
    // A ready story counts as saved only when saved.has confirms every one of its segments.
    for (int i = 0; i < place.mAudio.length; ++i)
    {
      if (!saved.has(place.segment(i)))
        return false;
    }
    return true;
  }

  // Lookups and places /////////////////////////////////////////////////////

  /** Asks at the route position (the route start before one is known), else at the focus. */
  static byte[] nativeLookupRequest(long engine)
  {
    final Engine e = engine(engine);
    if (e.mRoute != null)
      return e.mRoutePoint >= 0 ? lookup(e.mRouteLatitude, e.mRouteLongitude, null) :
                                  lookup(e.mRoute.mPoints[0], e.mRoute.mPoints[1], null);
    // Returns null when there is neither a route nor a focus. Route and focus lookups never send a
    // name.
    return e.mHasFocus ? lookup(e.mFocusLatitude, e.mFocusLongitude, null) : null;
  }

  private static byte[] lookup(double latitude, double longitude, String name)
  {
    try
    {
      // putOpt leaves out a null name, so only previews of named features send one.
      return bytes(new JSONObject().put("latitude", latitude).put("longitude", longitude).putOpt("name", name));
    }
    catch (JSONException exception)
    {
      throw new IllegalStateException(exception);
    }
  }

  static String nativeTakeLookupResponse(long engine, int httpStatus, byte[] body)
  {
    final Engine e = engine(engine);
    final String error = nativeServerError(httpStatus, body);
    if (error != null)
      return error;
    try
    {
      final JSONObject answer = json(body);
      // A successful answer replaces the whole hierarchy. On error the previous places and limit
      // flag stay.
      e.mPlaces = places(answer.getJSONArray("places"));
      e.mLimit = answer.optBoolean("limit_reached");
      keep(e, e.mPlaces);
      return null;
    }
    catch (JSONException | IllegalArgumentException exception)
    {
      return unreadable(exception);
    }
  }

  private static List<Place> places(JSONArray array) throws JSONException
  {
    final List<Place> places = new ArrayList<>();
    for (int i = 0; i < array.length(); ++i)
      places.add(new Place(array.getJSONObject(i), array.getJSONObject(i).getString("place")));
    return places;
  }

  /** The app keeps every ready story the engine hands it, so the engine can tell them offline. */
  private static void keep(Engine e, List<Place> places)
  {
    for (final Place place : places)
    {
      // Only ready stories with segments are kept. A later answer for the same identity replaces
      // the earlier one, even with a new generation.
      if (place.hasStory())
        e.mKept.put(place.mIdentity, place);
    }
  }

  static StoryPlace[] nativePlaces(long engine)
  {
    final Engine e = engine(engine);
    final Place shown = playerStory(e);
    final StoryPlace[] places = new StoryPlace[e.mPlaces.size()];
    for (int i = 0; i < places.length; ++i)
      places[i] = storyPlace(e, e.mPlaces.get(i), shown != null && shown.mKey.equals(e.mPlaces.get(i).mKey));
    return places;
  }

  private static StoryPlace storyPlace(Engine e, Place place, boolean shown)
  {
    // told(e, place) is the number of segments told for this place's generation.
    return new StoryPlace(place.mName, place.mKey, place.mStatus, place.mError, told(e, place), place.mTexts.length,
                          place.hasStory(), shown, place.mIdentity, true, false, null, null, false);
  }

  static boolean nativeNeedsPolling(long engine)
  {
    // True while any place of the current hierarchy is queued or running.
    return making(engine(engine).mPlaces);
  }

  private static boolean making(List<Place> places)
  {
    for (final Place place : places)
    {
      if (place.making())
        return true;
    }
    return false;
  }

  static boolean nativeWaitsForSegment(long engine)
  {
    final Engine e = engine(engine);
    // Waiting means nothing is left to tell right now while some place is still being made.
    return nextStory(e) == null && making(e.mPlaces);
  }

  static boolean nativeLimitReached(long engine)
  {
    return engine(engine).mLimit;
  }

  static StoryToKeep[] nativeStoriesOfCurrentPointToKeep(long engine)
  {
    return toKeep(engine(engine).mPlaces);
  }

  private static StoryToKeep[] toKeep(List<Place> places)
  {
    final List<StoryToKeep> stories = new ArrayList<>();
    for (final Place place : places)
    {
      if (place.hasStory())
        stories.add(place.toKeep());
    }
    return stories.toArray(new StoryToKeep[0]);
  }

  static void nativeRestoreStory(long engine, byte[] story, byte[] placeIdentity)
  {
    try
    {
      // The identity arrives separately as UTF-8 bytes, and the stored place object is parsed
      // exactly like a server answer.
      final Place place = new Place(json(story), new String(placeIdentity, StandardCharsets.UTF_8));
      // A saved object that is not a ready story with segments is dropped.
      if (place.hasStory())
        engine(engine).mKept.put(place.mIdentity, place);
    }
    catch (JSONException | IllegalArgumentException ignored)
    {
      // A saved story that cannot be read is not told.
    }
  }

  /** Makes the kept places around the route position or focus the hierarchy, innermost first. */
  static boolean nativeUseKeptStories(long engine)
  {
    final Engine e = engine(engine);
    final boolean placed = e.mRoute != null && e.mRoutePoint >= 0;
    if (!placed && !e.mHasFocus)
      return false;
    final double latitude = placed ? e.mRouteLatitude : e.mFocusLatitude;
    final double longitude = placed ? e.mRouteLongitude : e.mFocusLongitude;
    final List<Place> kept = new ArrayList<>();
    // Every kept place whose circle holds the point is included, whichever lookup, page or restore
    // kept it.
    for (final Place place : e.mKept.values())
    {
      if (place.covers(latitude, longitude))
        kept.add(place);
    }
    // When no kept place holds the point, the previous hierarchy and limit flag stay.
    if (kept.isEmpty())
      return false;
    // Sorting by radius, smallest first, rebuilds the innermost-first order a lookup gives; for
    // example, radii 150, 5000 and 20000 for a mill, a district and a city.
    kept.sort((left, right) -> Double.compare(left.mRadius, right.mRadius));
    e.mPlaces = kept;
    // Kept stories never report the limit.
    e.mLimit = false;
    return true;
  }

  static void nativeClearCachedStories(long engine)
  {
    engine(engine).mKept.clear();
  }

  // Player /////////////////////////////////////////////////////////////////

  private static String toldKey(Place place)
  {
    return toldKey(place.mKey, place.mGeneratedAt);
  }

  private static String toldKey(String key, String generatedAt)
  {
    // Joining key and generated_at with a newline gives each generation of a story its own
    // progress entry.
    return key + "\n" + generatedAt;
  }

  private static int told(Engine e, Place place)
  {
    final Integer told = e.mTold.get(toldKey(place));
    return told == null ? 0 : told;
  }

  private static boolean untold(Engine e, Place place)
  {
    // A story is untold while it is ready, not skipped, and has fewer told segments than it has
    // segments. A null place never counts.
    return place != null && place.hasStory() && !e.mSkipped.contains(place.mKey) && told(e, place) < place.mTexts.length;
  }

  /** The story being told while it has untold segments, else the innermost place's untold story. */
  private static Place nextStory(Engine e)
  {
    // The cursor's story comes first even when it is not in the current hierarchy, so a previewed
    // story is finished before the list is searched.
    if (untold(e, e.mCursor))
      return e.mCursor;
    for (final Place place : e.mPlaces)
    {
      if (untold(e, place))
        return place;
    }
    return null;
  }

  /** The story at the cursor: the one told last unless skipped, else the next to tell. */
  private static Place playerStory(Engine e)
  {
    // Unlike nextStory, this keeps a fully told cursor story as the player's story instead of
    // moving on.
    if (e.mCursor != null && !e.mSkipped.contains(e.mCursor.mKey))
      return e.mCursor;
    return nextStory(e);
  }

  private static int cursorIndex(Engine e, Place story)
  {
    // While the cursor's segment is playing, its index is shown. Otherwise the next untold index
    // is shown, capped at the last segment: with 3 segments all told, the index is 2.
    if (story == e.mCursor && e.mSpeaking >= 0)
      return e.mSpeaking;
    return Math.min(told(e, story), story.mTexts.length - 1);
  }

  private static StorySegment segment(Engine e, Place story, int index)
  {
    // This segment carries the current playback token, unlike Place.segment.
    return new StorySegment(story.mKey, story.mGeneratedAt, index, story.mAudio[index], e.mPlaybackToken);
  }

  static StorySegment nativeNextSegment(long engine)
  {
    final Engine e = engine(engine);
    final Place story = nextStory(e);
    // Starts at the first untold segment; for example, 1 of 3 told gives index 1.
    return story == null ? null : segment(e, story, told(e, story));
  }

  /** The story's place level in the hierarchy, or -1. */
  private static int level(Engine e, Place story)
  {
    for (int i = 0; i < e.mPlaces.size(); ++i)
    {
      // Matching is by key, so a story outside the current hierarchy, such as a previewed one,
      // gives -1 and then has no neighbours.
      if (story.mKey.equals(e.mPlaces.get(i).mKey))
        return i;
    }
    return -1;
  }

  /** The nearest place with a story above (outer) or below (inner) the level, or null. */
  private static Place neighbour(Engine e, int level, boolean outer)
  {
    if (level < 0)
      return null;
    // Outward walks up the indices and inward walks down, passing over places without a story and
    // skipped places. For example, from level 0 outward, an empty district at 1 is passed over for
    // the city at 2.
    for (int i = outer ? level + 1 : level - 1; i >= 0 && i < e.mPlaces.size(); i += outer ? 1 : -1)
    {
      final Place place = e.mPlaces.get(i);
      if (place.hasStory() && !e.mSkipped.contains(place.mKey))
        return place;
    }
    return null;
  }

  static StoryPlayerState nativePlayer(long engine)
  {
    return player(engine(engine));
  }

  private static StoryPlayerState player(Engine e)
  {
    final Place story = playerStory(e);
    if (story == null)
      return null;
    final int index = cursorIndex(e, story);
    final int level = level(e, story);
    // The four flags say whether an outer story, an inner story, an earlier segment and a later
    // segment exist.
    return new StoryPlayerState(segment(e, story, index), neighbour(e, level, true) != null,
                                neighbour(e, level, false) != null, index > 0, index < story.mTexts.length - 1);
  }

  private static boolean isCursor(Engine e, StorySegment expected)
  {
    final StoryPlayerState player = player(e);
    // A move applies only while the caller's segment is still the player's, matching key,
    // generation and index; the playback token is not compared.
    return player != null && player.mCursor.mStoryKey.equals(expected.mStoryKey) &&
           player.mCursor.mGeneratedAt.equals(expected.mGeneratedAt) && player.mCursor.mIndex == expected.mIndex;
  }

  /** Where a story goes on: its first untold segment; a story told to its end starts again. */
  private static int resumed(Engine e, Place story)
  {
    // For example, 3 of 3 told restarts at 0, and 1 of 3 told resumes at 1.
    return told(e, story) < story.mTexts.length ? told(e, story) : 0;
  }

  /** Puts the cursor on a segment of a story, to be told next. */
  private static void moveTo(Engine e, Place story, int index)
  {
    // The index is written as the told count, which can lower progress: moving to segment 0 makes
    // the whole story untold again.
    e.mTold.put(toldKey(story), index);
    e.mCursor = story;
    e.mSpeaking = -1;
    // The token is bumped so that segments handed out before the move can be told apart from later
    // ones.
    ++e.mPlaybackToken;
  }

  /** Forward moves to the outer place's story, back to the inner one's. */
  static boolean nativeMoveHierarchy(long engine, StorySegment expected, boolean forward)
  {
    final Engine e = engine(engine);
    if (!isCursor(e, expected))
      return false;
    // The target story resumes where it was left, not necessarily at its start.
    final Place target = neighbour(e, level(e, playerStory(e)), forward);
    if (target == null)
      return false;
    moveTo(e, target, resumed(e, target));
    return true;
  }

  static boolean nativeMoveFragment(long engine, StorySegment expected, boolean forward)
  {
    final Engine e = engine(engine);
    final Place story = playerStory(e);
    // Steps one segment from the caller's index. An index out of range refuses the move: index 2
    // of 3 moving forward gives 3 and returns false.
    final int index = expected.mIndex + (forward ? 1 : -1);
    if (!isCursor(e, expected) || index < 0 || index >= story.mTexts.length)
      return false;
    moveTo(e, story, index);
    return true;
  }

  static void nativeResetPlayed(long engine)
  {
    final Engine e = engine(engine);
    final Place story = playerStory(e);
    // Puts the player's story back to segment 0, so it is told from the start.
    if (story != null)
      moveTo(e, story, 0);
  }

  static void nativeSkipStory(long engine, String key)
  {
    skip(engine(engine), key);
  }

  private static void skip(Engine e, String key)
  {
    // A skip is by key, so every generation stays skipped; told counts are kept.
    e.mSkipped.add(key);
    if (e.mCursor != null && e.mCursor.mKey.equals(key))
    {
      e.mCursor = null;
      e.mSpeaking = -1;
    }
  }

  static void nativeStartedSegment(long engine, StorySegment segment)
  {
    final Engine e = engine(engine);
    // The cursor becomes the known story that matches the segment, or null when no looked-up,
    // previewed, kept or route story matches.
    e.mCursor = find(e, segment.mStoryKey, segment.mGeneratedAt);
    e.mSpeaking = segment.mIndex;
    ++e.mPlaybackToken;
  }

  static void nativeFinishedSegment(long engine, StorySegment segment)
  {
    final Engine e = engine(engine);
    final String key = toldKey(segment.mStoryKey, segment.mGeneratedAt);
    // Progress only grows here: finishing segment 1 records 2 told, unless a higher count is
    // already recorded.
    e.mTold.put(key, Math.max(e.mTold.getOrDefault(key, 0), segment.mIndex + 1));
    // Only a finish from the cursor's own story clears the playing index; a late finish from
    // another story leaves it.
    if (e.mCursor != null && toldKey(e.mCursor).equals(key))
      e.mSpeaking = -1;
  }

  static void nativeInterruptedSegment(long engine)
  {
    // Told progress does not advance, so the story resumes at the interrupted segment.
    engine(engine).mSpeaking = -1;
  }

  /** The known story of this key and generation: at the cursor, among the places, previewed or kept. */
  private static Place find(Engine e, String key, String generatedAt)
  {
    // Searches in this order: current places, the cursor, the preview, kept stories, then route
    // places. The first ready match of key and generation wins.
    final List<Place> known = new ArrayList<>(e.mPlaces);
    if (e.mCursor != null)
      known.add(e.mCursor);
    if (e.mSelection != null)
      known.addAll(e.mSelection.mPlaces);
    known.addAll(e.mKept.values());
    known.addAll(e.mRoutePlaces.values());
    for (final Place place : known)
    {
      if (place.hasStory() && place.mKey.equals(key) && place.mGeneratedAt.equals(generatedAt))
        return place;
    }
    return null;
  }

  static ShownStory nativeShown(long engine)
  {
    final Engine e = engine(engine);
    final Place story = playerStory(e);
    return story == null ? null : shown(e, story);
  }

  private static ShownStory shown(Engine e, Place story)
  {
    // The playing index is passed only when the cursor is this exact story and generation;
    // otherwise it is -1.
    final boolean speaking = e.mCursor != null && toldKey(e.mCursor).equals(toldKey(story));
    return new ShownStory(story.mKey, story.mTitle, story.mSourceKind, story.mLinks, story.mNotes, story.mTexts,
                          speaking ? e.mSpeaking : -1, story.mGeneratedAt);
  }

  // Place preview //////////////////////////////////////////////////////////

  static long nativePreviewSelectedFeature(long engine, FeatureId featureId)
  {
    // An empty feature opens no preview and returns 0, a token that no selection ever has.
    if (FeatureId.EMPTY.equals(featureId))
      return 0;
    return select(engine(engine), featureId.mName, featureId.mLatitude, featureId.mLongitude);
  }

  static long nativePreviewPoint(long engine, double latitude, double longitude)
  {
    return select(engine(engine), null, latitude, longitude);
  }

  private static long select(Engine e, String name, double latitude, double longitude)
  {
    // A new preview replaces any earlier one, and the earlier token then matches nothing.
    e.mSelection = new Selection(++e.mLastSelection, name, latitude, longitude);
    return e.mSelection.mToken;
  }

  private static Selection selection(Engine e, long token, long revision)
  {
    final Selection selection = e.mSelection;
    // Both the token and the revision the caller saw must match, so an action based on an outdated
    // view is refused.
    return selection != null && selection.mToken == token && selection.mRevision == revision ? selection : null;
  }

  static StorySelectedPlayer nativeSelectedPlayer(long engine)
  {
    final Engine e = engine(engine);
    final Selection selection = e.mSelection;
    if (selection == null)
      return null;
    // Without places the one level is the chosen place itself: being asked for until the first
    // answer (which bumps the revision), then empty.
    final StoryPlace[] places = new StoryPlace[Math.max(1, selection.mPlaces.size())];
    if (selection.mPlaces.isEmpty())
      places[0] = new StoryPlace(selection.mName == null ? "" : selection.mName, null,
                                 selection.mRevision == 0 ? StoryPlace.Status.ASKING : StoryPlace.Status.EMPTY, "", 0,
                                 0, false, true, "", true, false, null, null, false);
    for (int i = 0; i < selection.mPlaces.size(); ++i)
      places[i] = storyPlace(e, selection.mPlaces.get(i), i == selection.mDepth);
    final Place place = selection.place();
    final boolean playable = place != null && place.hasStory() && !e.mSkipped.contains(place.mKey);
    StoryPlayerState player = null;
    if (playable)
    {
      // When the cursor holds this story, its index is shown. Otherwise the next untold segment is
      // shown, capped at the last one.
      final int index = e.mCursor != null && toldKey(e.mCursor).equals(toldKey(place)) ? cursorIndex(e, e.mCursor) :
                        Math.min(told(e, place), place.mTexts.length - 1);
      // The hierarchy flags follow the preview's list alone: outer when a deeper index exists,
      // inner when the depth is above 0.
      player = new StoryPlayerState(segment(e, place, index), selection.mDepth + 1 < selection.mPlaces.size(),
                                    selection.mDepth > 0, index > 0, index < place.mTexts.length - 1);
    }
    return new StorySelectedPlayer(selection.mToken, selection.mRevision, selection.mDepth, places,
                                   playable ? shown(e, place) : null, player, making(selection.mPlaces));
  }

  static boolean nativeCloseSelection(long engine, long token)
  {
    final Engine e = engine(engine);
    // Only the current preview's token closes it; any other token returns false.
    if (e.mSelection == null || e.mSelection.mToken != token)
      return false;
    e.mSelection = null;
    return true;
  }

  static StorySelectedLookup nativeBeginSelectedLookup(long engine, long token)
  {
    final Selection selection = engine(engine).mSelection;
    if (selection == null || selection.mToken != token)
      return null;
    // Each lookup gets the next request number, which its answer must bring back. It asks at the
    // previewed point, with the feature name if there is one.
    return new StorySelectedLookup(token, ++selection.mRequest,
                                   lookup(selection.mLatitude, selection.mLongitude, selection.mName));
  }

  /** Takes the answer of the selection's latest lookup; an older answer changes nothing. */
  static String nativeTakeSelectedLookupResponse(long engine, long token, long requestToken, int httpStatus,
                                                 byte[] body)
  {
    final Engine e = engine(engine);
    final Selection selection = e.mSelection;
    // An answer for another preview or an older request returns null and changes nothing.
    if (selection == null || selection.mToken != token || selection.mRequest != requestToken)
      return null;
    final String error = nativeServerError(httpStatus, body);
    if (error != null)
      return error;
    try
    {
      final List<Place> places = places(json(body).getJSONArray("places"));
      // The level shown stays on the same place when the new hierarchy still has it.
      final Place shown = selection.place();
      // The last place with the shown identity wins. When the shown place is gone, the depth falls
      // back to 0, the innermost.
      int depth = 0;
      for (int i = 0; shown != null && i < places.size(); ++i)
      {
        if (places.get(i).mIdentity.equals(shown.mIdentity))
          depth = i;
      }
      selection.mPlaces = places;
      selection.mDepth = depth;
      // The revision bump refuses actions based on the old list, and it turns the empty-list level
      // from ASKING to EMPTY.
      ++selection.mRevision;
      keep(e, places);
      return null;
    }
    catch (JSONException | IllegalArgumentException exception)
    {
      return unreadable(exception);
    }
  }

  static StoryToKeep[] nativeSelectedStoriesToKeep(long engine, long token)
  {
    final Selection selection = engine(engine).mSelection;
    return selection == null || selection.mToken != token ? new StoryToKeep[0] : toKeep(selection.mPlaces);
  }

  static boolean nativePlaySelected(long engine, long token, long revision)
  {
    final Engine e = engine(engine);
    final Selection selection = selection(e, token, revision);
    final Place place = selection == null ? null : selection.place();
    if (place == null || !place.hasStory() || e.mSkipped.contains(place.mKey))
      return false;
    // Moves the cursor to the previewed story, so the player tells it next from where it was left.
    moveTo(e, place, resumed(e, place));
    return true;
  }

  static boolean nativeChooseSelectedLevel(long engine, long token, long revision, int level)
  {
    final Selection selection = selection(engine(engine), token, revision);
    if (selection == null || level >= selection.mPlaces.size())
      return false;
    // A valid choice bumps the revision, so the caller needs the new revision for its next action.
    selection.mDepth = level;
    ++selection.mRevision;
    return true;
  }

  static boolean nativePlaySelectedFragment(long engine, long token, long revision, int segment)
  {
    final Engine e = engine(engine);
    final Selection selection = selection(e, token, revision);
    final Place place = selection == null ? null : selection.place();
    if (place == null || !place.hasStory() || segment >= place.mTexts.length)
      return false;
    // Told progress for this story becomes the chosen index, so the player goes on from that
    // segment.
    moveTo(e, place, segment);
    return true;
  }

  static boolean nativeSkipSelected(long engine, long token, long revision)
  {
    final Engine e = engine(engine);
    final Selection selection = selection(e, token, revision);
    final Place place = selection == null ? null : selection.place();
    if (place == null || !place.hasStory())
      return false;
    skip(e, place.mKey);
    // The revision bump means the caller must read the preview again before its next action.
    ++selection.mRevision;
    return true;
  }

  // Answers ////////////////////////////////////////////////////////////////

  static String nativeServerError(int httpStatus, byte[] body)
  {
    // Any 2xx status is success whatever the body. For example, 429 with {"message": "busy"} gives
    // "busy", and 500 with an unreadable body or an empty message gives "HTTP 500".
    if (httpStatus / 100 == 2)
      return null;
    try
    {
      final String message = json(body).optString("message");
      if (!message.isEmpty())
        return message;
    }
    catch (JSONException ignored)
    {
      // A body without a message gives the status.
    }
    return "HTTP " + httpStatus;
  }

  private static JSONObject json(byte[] body) throws JSONException
  {
    return new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  private static byte[] bytes(JSONObject json)
  {
    return json.toString().getBytes(StandardCharsets.UTF_8);
  }

  private static String unreadable(Exception exception)
  {
    return "Unreadable story answer: " + exception.getMessage();
  }

  private static double meters(double latitude1, double longitude1, double latitude2, double longitude2)
  {
    final double dLatitude = Math.toRadians(latitude2 - latitude1);
    final double dLongitude = Math.toRadians(longitude2 - longitude1);
    final double a = Math.sin(dLatitude / 2) * Math.sin(dLatitude / 2) +
                     Math.cos(Math.toRadians(latitude1)) * Math.cos(Math.toRadians(latitude2)) *
                     Math.sin(dLongitude / 2) * Math.sin(dLongitude / 2);
    // Haversine distance; min(1, ...) keeps asin defined when rounding pushes the value just above
    // 1.
    return 2 * EARTH_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  private static double degreesBetween(double first, double second)
  {
    final double difference = Math.abs(first - second) % 360;
    // The smallest angle between two headings: 350 and 10 give 340, which folds to 20.
    return difference > 180 ? 360 - difference : difference;
  }

  private static int nearestPoint(Route route, double latitude, double longitude)
  {
    int nearest = 0;
    for (int i = 1; i < route.count(); ++i)
    {
      // Ties keep the earlier point, since only a strictly smaller distance replaces the current
      // nearest.
      if (meters(latitude, longitude, route.mPoints[2 * i], route.mPoints[2 * i + 1]) <
          meters(latitude, longitude, route.mPoints[2 * nearest], route.mPoints[2 * nearest + 1]))
        nearest = i;
    }
    return nearest;
  }
}
