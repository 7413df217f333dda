package app.quadetix.sdk.routing;

import androidx.annotation.Nullable;

// Stands in for the map app's route geometry: the junctions of the current route and its destination.
public final class RouteGeometry
{
  public final JunctionInfo[] mJunctions;
  @Nullable
  public final String mDestTitle;
  public final double mDestLat;
  public final double mDestLon;
  public final int mRevision;

  public RouteGeometry(JunctionInfo[] junctions, @Nullable String destTitle, double destLat, double destLon,
                       int revision)
  {
    mJunctions = junctions;
    mDestTitle = destTitle;
    mDestLat = destLat;
    mDestLon = destLon;
    mRevision = revision;
  }

  public int getPointCount()
  {
    return mJunctions.length;
  }

  public boolean hasDestination()
  {
    return mJunctions.length > 0;
  }
}
