/*
 * Publishes the current navigation state as read-only cursors and tells observers when the route
 * changes. A query on "live" builds at most one row, mixing cached routing values with route
 * geometry values. A query on "route" builds one row per route junction. The provider registers a
 * route-changed listener in onCreate and removes it in shutdown, and each change notifies both
 * contract URIs so observers can query again. Insert, delete and update change nothing.
 */
package app.quadetix.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.routing.RouteGeometry;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.routing.RoutingInfo;
import app.quadetix.sdk.util.log.Logger;

public class NavigationContentProvider extends ContentProvider
{
  public static final String TAG = "NavigationContentProvider";

  /**
   * Codes that URI_MATCHER returns for the two paths; any other path matches as NO_MATCH.
   */
  static final int MATCH_LIVE = 1;
  static final int MATCH_ROUTE = 2;

  public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

  /**
   * Only "live" and "route" under the contract authority are registered, so query logs any other
   * URI and returns null, and getType returns null for it.
   */
  static
  {
    URI_MATCHER.addURI(NavigationContract.AUTHORITY, "live", MATCH_LIVE);
    URI_MATCHER.addURI(NavigationContract.AUTHORITY, "route", MATCH_ROUTE);
  }

  /**
   * Keeping one listener instance lets shutdown pass the same object that onCreate registered.
   */
  public final RoutingController.RouteChangedListener mRouteChangedListener =
      this::onRouteChanged;

  @Override
  public boolean onCreate()
  {
    RoutingController.get().addRouteChangedListener(mRouteChangedListener);
    return true;
  }

  @Override
  public void shutdown()
  {
    RoutingController.get().removeRouteChangedListener(mRouteChangedListener);
    super.shutdown();
  }

  public final void onRouteChanged()
  {
    // The context can be null if the provider is not attached yet, and then no observer is
    // notified.
    final Context ctx = getContext();
    if (ctx == null)
      return;
    // Both URIs are notified, since a route change can alter the live values as well as the
    // geometry rows.
    ctx.getContentResolver().notifyChange(NavigationContract.LIVE_NAVIGATION_DATA_URI, null);
    ctx.getContentResolver().notifyChange(NavigationContract.ROUTE_GEOMETRY_URI, null);
  }

  @Nullable
  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    int match = URI_MATCHER.match(uri);

    switch (match)
    {
    case MATCH_LIVE:
    {
      // A null projection selects every live column defined by the contract.
      if (projection == null)
      {
        projection = NavigationContract.Live.ALL_COLUMNS;
      }

      RoutingInfo routingInfo = RoutingController.get().getCachedRoutingInfo();
      if (routingInfo == null)
      {
        // With no cached routing info, the caller gets an empty cursor that still has the
        // requested columns, not null.
        return new MatrixCursor(projection, 0);
      }

      RouteGeometry geometry = RoutingController.get().getRouteGeometry();

      MatrixCursor cursor = new MatrixCursor(projection, 1);
      MatrixCursor.RowBuilder row = cursor.newRow();

      // Cells are filled in projection order. A requested name that no case matches is never
      // added, so its cell stays null.
      for (String col : projection)
      {
        switch (col)
        {
        case "car_direction":
          row.add(col, routingInfo.carDirection.name());
          break;
        case "pedestrian_direction":
          row.add(col, routingInfo.pedestrianTurnDirection.name());
          break;
        case "current_street":
          row.add(col, routingInfo.currentStreet);
          break;
        case "next_street":
          row.add(col, routingInfo.nextStreet);
          break;
        case "exit_num":
          row.add(col, routingInfo.exitNum);
          break;
        case "total_time_seconds":
          row.add(col, routingInfo.totalTimeInSeconds);
          break;
        case "dist_to_target":
          // Distances are turned into display strings with the provider's context, not returned as
          // raw numbers.
          row.add(col, routingInfo.distToTarget.toString(getContext()));
          break;
        case "dist_to_turn":
          row.add(col, routingInfo.distToTurn.toString(getContext()));
          break;
        case "time_to_next_stop":
          row.add(col, routingInfo.timeToNextStop);
          break;
        case "dist_to_next_stop":
          row.add(col, routingInfo.distToNextStop.toString(getContext()));
          break;
        case "completion_percent":
          row.add(col, routingInfo.completionPercent);
          break;
        case "session_state":
          row.add(col, routingInfo.routingSessionState.name());
          break;
        case "dest_title":
          row.add(col, geometry.mDestTitle);
          break;
        case "dest_lat":
          // When there is no destination the latitude and longitude are null, so a missing
          // destination cannot be read as a real coordinate.
          row.add(col, geometry.hasDestination() ? geometry.mDestLat : null);
          break;

        case "dest_lon":
          row.add(col, geometry.hasDestination() ? geometry.mDestLon : null);
          break;
        case "route_revision":
          row.add(col, geometry.mRevision);
          break;
        case "route_point_count":
          row.add(col, geometry.getPointCount());
          break;
        }
      }

      return cursor;
    }
    case MATCH_ROUTE:
    {
      return queryRouteGeometry(projection);
    }
    default:
      Logger.w(TAG, "Unknown URI: " + uri);
      return null;
    }
  }

  /**
   * Builds one row per junction, indexed from zero. For example, with three points and projection
   * {seq, lat}, the rows are (0, lat0), (1, lat1) and (2, lat2). With zero points the cursor has
   * no rows.
   */
  public final Cursor queryRouteGeometry(@Nullable String[] projection)
  {
    if (projection == null)
    {
      projection = NavigationContract.Route.ALL_COLUMNS;
    }

    RouteGeometry geometry = RoutingController.get().getRouteGeometry();

    int pointCount = geometry.getPointCount();
    MatrixCursor cursor = new MatrixCursor(projection, pointCount);
    for (int i = 0; i < pointCount; i++)
    {
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String col : projection)
      {
        switch (col)
        {
        case "seq":
          row.add(col, i);
          break;
        case "lat":
          row.add(col, geometry.mJunctions[i].mLat);
          break;
        case "lon":
          row.add(col, geometry.mJunctions[i].mLon);
          break;
        case "revision":
          // Every row repeats the same geometry revision that the live query reports as
          // route_revision.
          row.add(col, geometry.mRevision);
          break;
        }
      }
    }

    return cursor;
  }

  @Nullable
  @Override
  public String getType(@NonNull Uri uri)
  {
    // The route URI returns many rows, so it gets a dir type; the live URI returns at most one
    // row, so it gets an item type.
    switch (URI_MATCHER.match(uri))
    {
    case MATCH_ROUTE:
      return "vnd.android.cursor.dir/app.comaps.navigation.routepoint";
    case MATCH_LIVE:
      return "vnd.android.cursor.item/app.comaps.navigation.routinginfo";
    }
    return null;
  }

  @Nullable
  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values)
  {
    // Writes are not supported: insert returns no URI, and delete and update report zero affected
    // rows.
    return null;
  }

  @Override
  public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
  {
    return 0;
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    return 0;
  }
}
