/*
 * Each fix goes to RoutingController before the listeners, which are called over a copy of their
 * list, so a listener may unregister while being told. The simulation reposts itself on the main
 * looper every second and moves forward by its current leg's start speed in meters. Stopping or
 * restarting it cancels the pending run.
 */
package app.quadetix.sdk.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.sdk.routing.JunctionInfo;
import app.quadetix.sdk.routing.RoutingController;

import java.util.ArrayList;
import java.util.List;

// Stands in for the map app's location service: setLocation() and deliver() stand in for the device's fixes, and
// the navigation simulation moves along a route's junctions at their speed, one fix a second.
public class LocationHelper
{
  private final List<LocationListener> mListeners = new ArrayList<>();
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  @Nullable
  private Runnable mSimulation;

  public void addListener(@NonNull LocationListener listener)
  {
    mListeners.add(listener);
  }

  public void removeListener(@NonNull LocationListener listener)
  {
    mListeners.remove(listener);
  }

  // A fix without speed and bearing.
  public void setLocation(double latitude, double longitude)
  {
    final Location location = new Location("device");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    deliver(location);
  }

  public void deliver(@NonNull Location location)
  {
    RoutingController.get().setLocation(location);
    for (LocationListener listener : new ArrayList<>(mListeners))
      listener.onLocationUpdated(location);
  }

  public void startNavigationSimulation(@NonNull JunctionInfo[] junctions)
  {
    stopNavigationSimulation();
    final Runnable simulation = new Runnable()
    {
      // Meters moved from the first junction.
      double mMoved;

      @Override
      public void run()
      {
        final Location location = new Location("simulation");
        final float[] leg = new float[2];
        double ahead = mMoved;
        for (int i = 0; i + 1 < junctions.length; i++)
        {
          final JunctionInfo a = junctions[i];
          final JunctionInfo b = junctions[i + 1];
          Location.distanceBetween(a.mLat, a.mLon, b.mLat, b.mLon, leg);
          location.setBearing((leg[1] + 360) % 360);
          if (ahead < leg[0])
          {
            location.setLatitude(a.mLat + (b.mLat - a.mLat) * ahead / leg[0]);
            location.setLongitude(a.mLon + (b.mLon - a.mLon) * ahead / leg[0]);
            location.setSpeed((float) a.mSpeedMps);
            mMoved += a.mSpeedMps;
            mHandler.postDelayed(this, 1000);
            deliver(location);
            return;
          }
          ahead -= leg[0];
        }
        // The route's end: the last fix stands still there.
        final JunctionInfo end = junctions[junctions.length - 1];
        location.setLatitude(end.mLat);
        location.setLongitude(end.mLon);
        location.setSpeed(0);
        mSimulation = null;
        deliver(location);
      }
    };
    mSimulation = simulation;
    mHandler.post(simulation);
  }

  public void stopNavigationSimulation()
  {
    if (mSimulation != null)
      mHandler.removeCallbacks(mSimulation);
    mSimulation = null;
  }
}
