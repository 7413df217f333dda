/*
 * Names the content URIs and column lists of a navigation provider: one for a live row of
 * navigation data and one for the route geometry.
 */
package app.quadetix.provider;

import android.net.Uri;

/** The URIs and columns of NavigationContentProvider. */
public final class NavigationContract
{
  /**
   * Both URIs are built from this authority, so changing it moves both of them.
   */
  public static final String AUTHORITY = "dev.ermak.susanin.provider.navigation";
  public static final Uri LIVE_NAVIGATION_DATA_URI = Uri.parse("content://" + AUTHORITY + "/live");
  public static final Uri ROUTE_GEOMETRY_URI = Uri.parse("content://" + AUTHORITY + "/route");

  public static final class Live
  {
    public static final String[] ALL_COLUMNS = {
        "car_direction", "pedestrian_direction", "current_street", "next_street", "exit_num",
        "total_time_seconds", "dist_to_target", "dist_to_turn", "time_to_next_stop", "dist_to_next_stop",
        "completion_percent", "session_state", "dest_title", "dest_lat", "dest_lon", "route_revision",
        "route_point_count"};
  }

  public static final class Route
  {
    /**
     * Each route row holds seq, lat, lon and revision, in this order.
     */
    public static final String[] ALL_COLUMNS = {"seq", "lat", "lon", "revision"};
  }
}
