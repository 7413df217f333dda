package app.quadetix.sdk.map;

import androidx.annotation.NonNull;

import app.quadetix.sdk.bookmarks.data.FeatureId;

import java.util.ArrayList;
import java.util.List;

// Stands in for the map app's map view: a run chooses features or points, closes the place page, moves the
// viewport and switches following, and the listeners hear each.
public final class MapController
{
  private static final MapController INSTANCE = new MapController();

  private final List<Listener> mListeners = new ArrayList<>();

  public static MapController get()
  {
    return INSTANCE;
  }

  public void addListener(@NonNull Listener listener)
  {
    mListeners.add(listener);
  }

  public void removeListener(@NonNull Listener listener)
  {
    mListeners.remove(listener);
  }

  public void chooseFeature(@NonNull FeatureId feature)
  {
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onFeatureChosen(feature, feature.mLatitude, feature.mLongitude);
  }

  // A bare point of the map: no feature there.
  public void choosePoint(double latitude, double longitude)
  {
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onFeatureChosen(FeatureId.EMPTY, latitude, longitude);
  }

  public void closePlacePage()
  {
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onPlacePageClosed();
  }

  public void moveViewport(double latitude, double longitude, int zoom, boolean moving)
  {
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onViewportChanged(latitude, longitude, zoom, moving);
  }

  public void setFollowing(boolean following)
  {
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onFollowingChanged(following);
  }

  public interface Listener
  {
    void onFeatureChosen(@NonNull FeatureId feature, double latitude, double longitude);

    void onPlacePageClosed();

    void onViewportChanged(double latitude, double longitude, int zoom, boolean moving);

    void onFollowingChanged(boolean following);
  }
}
