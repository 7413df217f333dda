package app.quadetix.sdk.routing;

// Stands in for the map app's route junction: a point of the route and the speed to pass it at.
public final class JunctionInfo
{
  public final double mLat;
  public final double mLon;
  public final double mSpeedMps;

  public JunctionInfo(double lat, double lon, double speedMps)
  {
    mLat = lat;
    mLon = lon;
    mSpeedMps = speedMps;
  }
}
