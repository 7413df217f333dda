/*
 * Checks the navigation content provider through the app's ContentResolver. With a built route,
 * the live-data URI answers one row describing it and the geometry URI answers one row per route
 * point. After closeRoute both URIs answer no rows. The point count read from RoutingController is
 * the expected row count for both the live row's route_point_count and the geometry cursor.
 */
package app.quadetix.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import app.quadetix.sdk.routing.RoutingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationContentProviderTest
{
  @Test
  public void answersTheLiveRowAndTheRoutePointsOfABuiltRouteAndNoRowsWithout()
  {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // An east leg of about 1.2 km, then a north leg of about 1.1 km.
    RoutingController.get().buildRoute(56.84, 35.90, 56.85, 35.92, "Poplar Hill");
    // Read from the controller rather than fixed in the test, so the check follows whatever
    // geometry buildRoute produces.
    final int points = RoutingController.get().getRouteGeometry().getPointCount();
    try (Cursor live = resolver.query(NavigationContract.LIVE_NAVIGATION_DATA_URI, null, null, null, null);
         Cursor route = resolver.query(NavigationContract.ROUTE_GEOMETRY_URI, null, null, null, null))
    {
      live.moveToFirst();
      assertEquals("Poplar Hill", live.getString(live.getColumnIndexOrThrow("dest_title")));
      // The east leg of about 1.2 km and the north leg of about 1.1 km add up to the 2.3 km shown.
      assertEquals("2.3 km", live.getString(live.getColumnIndexOrThrow("dist_to_target")));
      assertEquals("GO_STRAIGHT", live.getString(live.getColumnIndexOrThrow("car_direction")));
      assertEquals(points, live.getInt(live.getColumnIndexOrThrow("route_point_count")));
      assertEquals(points, route.getCount());
      // The last geometry row is the destination, so its lat equals the 56.85 passed to
      // buildRoute.
      route.moveToLast();
      assertEquals(56.85, route.getDouble(route.getColumnIndexOrThrow("lat")), 1e-9);
    }
    RoutingController.get().closeRoute();
    try (Cursor live = resolver.query(NavigationContract.LIVE_NAVIGATION_DATA_URI, null, null, null, null);
         Cursor route = resolver.query(NavigationContract.ROUTE_GEOMETRY_URI, null, null, null, null))
    {
      assertEquals(0, live.getCount());
      assertEquals(0, route.getCount());
    }
  }
}
