package app.quadetix.sdk.routing;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

// Stands in for the map app's router: buildRoute() stands in for the user building a route to a destination,
// closeRoute() for closing it; the routing state follows the fixes that LocationHelper hands over.
public final class RoutingController
{
  private static final RoutingController INSTANCE = new RoutingController();

  // The route's speed, 50 km/h.
  private static final double ROUTE_SPEED_MPS = 50 / 3.6;
  // Junctions lie this far apart at most along a leg.
  private static final double JUNCTION_METERS = 150;

  private final List<RouteBuildListener> mRouteBuildListeners = new ArrayList<>();
  private final List<RouteChangedListener> mRouteChangedListeners = new ArrayList<>();
  private RouteGeometry mGeometry = new RouteGeometry(new JunctionInfo[0], null, 0, 0, 0);
  private boolean mHasFix;
  private double mLatitude;
  private double mLongitude;

  public static RoutingController get()
  {
    return INSTANCE;
  }

  public void addRouteBuildListener(@NonNull RouteBuildListener listener)
  {
    mRouteBuildListeners.add(listener);
  }

  public void removeRouteBuildListener(@NonNull RouteBuildListener listener)
  {
    mRouteBuildListeners.remove(listener);
  }

  public void addRouteChangedListener(@NonNull RouteChangedListener listener)
  {
    mRouteChangedListeners.add(listener);
  }

  public void removeRouteChangedListener(@NonNull RouteChangedListener listener)
  {
    mRouteChangedListeners.remove(listener);
  }

  @NonNull
  public RouteGeometry getRouteGeometry()
  {
    return mGeometry;
  }

  // Null without a route; before the first fix the position is the route's start.
  @Nullable
  public RoutingInfo getCachedRoutingInfo()
  {
    final JunctionInfo[] route = mGeometry.mJunctions;
    if (route.length == 0)
      return null;
    return mHasFix ? new RoutingInfo(route, mLatitude, mLongitude, true) :
           new RoutingInfo(route, route[0].mLat, route[0].mLon, false);
  }

  public void setLocation(@NonNull Location location)
  {
    mHasFix = true;
    mLatitude = location.getLatitude();
    mLongitude = location.getLongitude();
  }

  // A navigation route that goes along the start's latitude first, then along the destination's longitude.
  public void buildRoute(double startLat, double startLon, double endLat, double endLon,
                         @Nullable String destinationTitle)
  {
    final List<JunctionInfo> junctions = new ArrayList<>();
    junctions.add(new JunctionInfo(startLat, startLon, ROUTE_SPEED_MPS));
    addLeg(junctions, startLat, endLon);
    addLeg(junctions, endLat, endLon);
    mGeometry = new RouteGeometry(junctions.toArray(new JunctionInfo[0]), destinationTitle, endLat, endLon,
                                  mGeometry.mRevision + 1);
    for (RouteBuildListener listener : new ArrayList<>(mRouteBuildListeners))
      listener.onRouteBuildEnded(true, true);
    notifyRouteChanged();
  }

  public void closeRoute()
  {
    mGeometry = new RouteGeometry(new JunctionInfo[0], null, 0, 0, mGeometry.mRevision + 1);
    notifyRouteChanged();
  }

  private void notifyRouteChanged()
  {
    for (RouteChangedListener listener : new ArrayList<>(mRouteChangedListeners))
      listener.onRouteChanged();
  }

  // Adds junctions up to the given point; a leg of no length adds none.
  private static void addLeg(List<JunctionInfo> junctions, double lat, double lon)
  {
    final JunctionInfo from = junctions.get(junctions.size() - 1);
    final float[] meters = new float[1];
    Location.distanceBetween(from.mLat, from.mLon, lat, lon, meters);
    final int steps = (int) Math.ceil(meters[0] / JUNCTION_METERS);
    for (int i = 1; i <= steps; i++)
      junctions.add(new JunctionInfo(from.mLat + (lat - from.mLat) * i / steps,
                                     from.mLon + (lon - from.mLon) * i / steps, ROUTE_SPEED_MPS));
  }

  public interface RouteBuildListener
  {
    void onRouteBuildEnded(boolean routeBuilt, boolean navigationTrip);
  }

  public interface RouteChangedListener
  {
    void onRouteChanged();
  }
}
