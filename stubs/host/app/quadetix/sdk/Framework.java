package app.quadetix.sdk;

import app.quadetix.sdk.routing.JunctionInfo;
import app.quadetix.sdk.routing.RoutingController;

// Stands in for the map app's native engine bridge: the current route's junctions.
public final class Framework
{
  // The junctions of the current route to pass at the given speed; none without a route.
  public static JunctionInfo[] nativeGetRouteJunctionPoints(double speedMps)
  {
    final JunctionInfo[] route = RoutingController.get().getRouteGeometry().mJunctions;
    final JunctionInfo[] junctions = new JunctionInfo[route.length];
    for (int i = 0; i < route.length; i++)
      junctions[i] = new JunctionInfo(route[i].mLat, route[i].mLon, speedMps);
    return junctions;
  }
}
