package app.quadetix.stories;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import app.quadetix.R;
import app.quadetix.sdk.util.log.Logger;

/**
 * Foreground service that keeps the app running while stories play.
 *
 * It holds no state of its own: the playback is owned by {@link StoryPlayback}, and the service only shows its
 * notification and passes the notification commands to it.
 */
public final class StoryPlaybackService extends Service
{
  public static final String TAG = StoryPlaybackService.class.getSimpleName();

  /**
   * Prefix of the command actions; the name of a Command follows the trailing dot, and
   * onStartCommand() strips it off again.
   */
  private static final String ACTION_COMMAND = "app.quadetix.stories.COMMAND.";

  // True between onCreate() and onDestroy(); update() posts the notification only while the service runs.
  public static boolean sRunning;

  public static void createNotificationChannel(Context context)
  {
    // A separate quiet channel, so that users can turn the playback notification off on its own.
    final NotificationChannelCompat channel =
        new NotificationChannelCompat.Builder("STORIES", NotificationManagerCompat.IMPORTANCE_LOW)
            .setName(context.getString(R.string.stories_title))
            .setLightsEnabled(false)
            .setVibrationEnabled(false)
            .build();
    NotificationManagerCompat.from(context).createNotificationChannel(channel);
  }

  public static void start(Context context)
  {
    try
    {
      // A service started this way must call startForeground() soon after, so onStartCommand()
      // does it on every start, even without a playback.
      ContextCompat.startForegroundService(context, new Intent(context, StoryPlaybackService.class));
    }
    catch (IllegalStateException e)
    {
      // Since Android 12 a foreground service may not be started from the background.
      // Playing without the service is better than crashing.
      Logger.e(TAG, "The stories cannot keep the app running in the background", e);
    }
  }

  public static void stop(Context context)
  {
    // onDestroy() clears sRunning, so later update() calls post nothing.
    context.stopService(new Intent(context, StoryPlaybackService.class));
  }

  /**
   * Replaces the shown notification with the current one of the playback.
   *
   * Does nothing unless the service {@linkplain #sRunning is running}, so that no notification outlives it.
   */
  public static void update(Context context)
  {
    final StoryPlayback playback = StoryPlayback.taken();
    if (!sRunning || playback == null)
      return;

    // Since SDK 33 posting a notification needs a runtime permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED)
      return;

    // The same id as in startForeground(), so the foreground notification is replaced rather than
    // joined by a second one.
    NotificationManagerCompat.from(context).notify(
        12345680, playback.notification(context));
  }

  // The command travels as its name in the action; the ordinal keeps one pending intent per command.

  public static PendingIntent commandIntent(Context context, StoryRemoteControl.Command command)
  {
    final Intent intent = new Intent(context, StoryPlaybackService.class).setAction(ACTION_COMMAND + command.name());
    // FLAG_IMMUTABLE, because since Android 12 every pending intent must declare whether it is
    // mutable.
    return PendingIntent.getService(context, command.ordinal(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before the first onStartCommand(), so update() works as soon as the service exists.
    sRunning = true;
  }

  @Override
  public void onDestroy()
  {
    sRunning = false;
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    final StoryPlayback playback = StoryPlayback.taken();

    final Notification notification = playback != null
        ? playback.notification(this)
        // Without a playback a plain notification is still needed to satisfy startForeground().
        : new NotificationCompat.Builder(this, "STORIES")
            .setSmallIcon(R.drawable.ic_logo_small)
            .setContentTitle(getString(R.string.stories_title))
            .build();

    try
    {
      ServiceCompat.startForeground(this, 12345680, notification,
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                                                         : 0);
    }
    catch (RuntimeException e)
    {
      // Newer Android versions may refuse to move the service into the foreground; the playback goes on anyway.
      Logger.e(TAG, "The stories cannot keep the app running in the background", e);
    }

    // startForeground() above has to run even here: a service started with
    // startForegroundService() that stops without it makes the system throw.
    if (playback == null)
    {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }

    // Intents from start() carry no action and only bring the service into the foreground.
    final String action = intent != null ? intent.getAction() : null;
    if (action != null && action.startsWith(ACTION_COMMAND))
      playback.press(StoryRemoteControl.Command.valueOf(action.substring(ACTION_COMMAND.length())));

    // Not sticky: after the process is killed there is no playback to resume.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Started only, never bound.
    return null;
  }
}
