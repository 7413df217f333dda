package app.quadetix.stories;

import app.quadetix.sdk.Framework;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.routing.JunctionInfo;

// Simulated movement for trying out the tour.
public interface StoryEmulation
{
  // Starts moving at the given speed in kilometers per hour; false when there
  // is nothing to move along.
  boolean start(int kmh);

  void stop();

  // Moves along the built route through the navigation simulation.
  final class RouteSimulation implements StoryEmulation
  {
    public final LocationHelper mLocationHelper;

    public RouteSimulation(LocationHelper locationHelper)
    {
      mLocationHelper = locationHelper;
    }

    @Override
    public boolean start(int kmh)
    {
      // Kilometers per hour to meters per second.
      final JunctionInfo[] junctions =
          Framework.nativeGetRouteJunctionPoints(kmh / 3.6);
      // No junctions means there is no route, and the simulation is not started.
      if (junctions == null || junctions.length == 0)
        return false;
      mLocationHelper.startNavigationSimulation(junctions);
      return true;
    }

    @Override
    public void stop()
    {
      mLocationHelper.stopNavigationSimulation();
    }
  }
}
