package app.quadetix.sdk.bookmarks.data;

// Stands in for the map app's identity of a map feature (a named place at a position); equal by identity.
public final class FeatureId
{
  public static final FeatureId EMPTY = new FeatureId("", 0, 0);

  public final String mName;
  public final double mLatitude;
  public final double mLongitude;

  public FeatureId(String name, double latitude, double longitude)
  {
    mName = name;
    mLatitude = latitude;
    mLongitude = longitude;
  }
}
