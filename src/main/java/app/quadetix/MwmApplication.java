/*
 * Holds the objects shared by the whole app: a LocationHelper made with the application and a
 * StoryService made on first need. Before any activity runs, onCreate sets up audio focus and the
 * story playback notification channel. from casts any context's application context back to this
 * class, which is how activities and fragments reach the shared service.
 */
package app.quadetix;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.sound.AudioFocusManager;
import app.quadetix.stories.Stories;
import app.quadetix.stories.StoryDevice;
import app.quadetix.stories.StoryPlaybackService;
import app.quadetix.stories.StoryService;

public class MwmApplication extends Application
{
  /** The setting that holds the story server's address. */
  public static final String STORY_SERVER = "StoryServer";

  private final LocationHelper mLocationHelper = new LocationHelper();
  @Nullable
  private StoryService mStoryService;

  @NonNull
  public static MwmApplication from(@NonNull Context context)
  {
    return (MwmApplication) context.getApplicationContext();
  }

  @NonNull
  public static SharedPreferences prefs(@NonNull Context context)
  {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    AudioFocusManager.INSTANCE.initialize(this);
    StoryPlaybackService.createNotificationChannel(this);
  }

  @NonNull
  public LocationHelper getLocationHelper()
  {
    return mLocationHelper;
  }

  /** The story service, made on first need; null while the device has no id for the story server. */
  @Nullable
  public StoryService getStoryService()
  {
    // Each call tries again until a device id exists, and the service is then kept. Once made, it
    // is returned even if a later call would find no id.
    if (mStoryService == null && StoryDevice.id(this) != null)
      mStoryService = Stories.create(this);
    return mStoryService;
  }
}
