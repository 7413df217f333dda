package app.quadetix.sdk.routing;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import java.util.Locale;

// Stands in for the map app's routing state: where the position stands on the route, computed from the route's
// junctions (the route has no street names and no exits).
public final class RoutingInfo
{
  public final Distance distToTarget;
  public final Distance distToTurn;
  public final Distance distToNextStop;
  public final int totalTimeInSeconds;
  public final int timeToNextStop;
  public final double completionPercent;
  public final CarDirection carDirection;
  public final PedestrianTurnDirection pedestrianTurnDirection;
  public final SessionState routingSessionState;
  public final String currentStreet = "";
  public final String nextStreet = "";
  public final int exitNum = 0;

  // The position counts as on the route once there is a fix; the next stop is the target.
  public RoutingInfo(@NonNull JunctionInfo[] route, double latitude, double longitude, boolean started)
  {
    // Finds the leg nearest to the position (in degrees scaled to the latitude) and how far along it the
    // position stands.
    final double scale = Math.cos(Math.toRadians(latitude));
    final float[] leg = new float[1];
    double nearest = Double.MAX_VALUE;
    double total = 0;
    double covered = 0;
    double toTurn = 0;
    int next = route.length - 1;
    for (int i = 0; i + 1 < route.length; i++)
    {
      final JunctionInfo a = route[i];
      final JunctionInfo b = route[i + 1];
      final double ax = (a.mLon - longitude) * scale;
      final double ay = a.mLat - latitude;
      final double dx = (b.mLon - a.mLon) * scale;
      final double dy = b.mLat - a.mLat;
      final double length = dx * dx + dy * dy;
      final double t = length == 0 ? 1 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
      final double off = Math.pow(ax + t * dx, 2) + Math.pow(ay + t * dy, 2);
      Location.distanceBetween(a.mLat, a.mLon, b.mLat, b.mLon, leg);
      if (off < nearest)
      {
        nearest = off;
        next = i + 1;
        covered = total + t * leg[0];
        toTurn = (1 - t) * leg[0];
      }
      total += leg[0];
    }
    final double left = total - covered;
    distToTarget = new Distance(left);
    distToNextStop = distToTarget;
    distToTurn = new Distance(toTurn);
    totalTimeInSeconds = (int) Math.round(left / route[0].mSpeedMps);
    timeToNextStop = totalTimeInSeconds;
    completionPercent = total == 0 ? 100 : covered * 100 / total;
    carDirection = next == route.length - 1 ? CarDirection.REACHED_YOUR_DESTINATION :
                   turn(route[next - 1], route[next], route[next + 1]);
    pedestrianTurnDirection = PedestrianTurnDirection.valueOf(carDirection.name());
    routingSessionState = !started ? SessionState.ROUTE_NOT_STARTED :
                          left < 10 ? SessionState.ROUTE_FINISHED : SessionState.ON_ROUTE;
  }

  // The turn at b, from the bearing a to b into the bearing b to c; under 30 degrees goes straight.
  private static CarDirection turn(JunctionInfo a, JunctionInfo b, JunctionInfo c)
  {
    final float[] in = new float[2];
    final float[] out = new float[2];
    Location.distanceBetween(a.mLat, a.mLon, b.mLat, b.mLon, in);
    Location.distanceBetween(b.mLat, b.mLon, c.mLat, c.mLon, out);
    final double delta = ((out[1] - in[1]) % 360 + 540) % 360 - 180;
    if (Math.abs(delta) < 30)
      return CarDirection.GO_STRAIGHT;
    return delta > 0 ? CarDirection.TURN_RIGHT : CarDirection.TURN_LEFT;
  }

  public enum CarDirection
  {
    GO_STRAIGHT,
    TURN_RIGHT,
    TURN_LEFT,
    REACHED_YOUR_DESTINATION,
  }

  public enum PedestrianTurnDirection
  {
    GO_STRAIGHT,
    TURN_RIGHT,
    TURN_LEFT,
    REACHED_YOUR_DESTINATION,
  }

  public enum SessionState
  {
    ROUTE_NOT_STARTED,
    ON_ROUTE,
    ROUTE_FINISHED,
  }

  public static final class Distance
  {
    public final double mMeters;

    public Distance(double meters)
    {
      mMeters = meters;
    }

    public String toString(Context context)
    {
      return mMeters < 1000 ? Math.round(mMeters) + " m" : String.format(Locale.US, "%.1f km", mMeters / 1000);
    }
  }
}
