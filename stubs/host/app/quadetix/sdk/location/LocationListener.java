package app.quadetix.sdk.location;

import android.location.Location;

import androidx.annotation.NonNull;

// Stands in for the map app's location listener: hears each fix.
public interface LocationListener
{
  void onLocationUpdated(@NonNull Location location);
}
