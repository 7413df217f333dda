/*
 * Connects the story audio to a foreground notification. take stores the handler, marks this
 * instance as the static taken one and starts StoryPlaybackService. show and clear only store the
 * title and playing flag and ask the service to update, and notification builds its content from
 * those two fields. Buttons on the notification come back as Commands through press, which
 * forwards them to the stored handler. release drops the handler and stops the service.
 */
package app.quadetix.stories;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.quadetix.R;

/**
 * The remote control and the now-playing display of the stories: the taken playback keeps
 * StoryPlaybackService in the foreground and its notification up to date.
 */
public final class StoryPlayback implements StoryRemoteControl, StoryAudio.NowPlaying
{
  @Nullable
  private static StoryPlayback sTaken;

  @NonNull
  private final Context mContext;
  @Nullable
  private Handler mHandler;
  @Nullable
  private String mTitle;
  private boolean mPlaying;

  public StoryPlayback(@NonNull Context context)
  {
    mContext = context;
  }

  /** The playback whose handler has the control, or null. */
  @Nullable
  public static StoryPlayback taken()
  {
    return sTaken;
  }

  @Override
  public void take(Handler handler)
  {
    mHandler = handler;
    sTaken = this;
    StoryPlaybackService.start(mContext);
  }

  @Override
  public void release()
  {
    mHandler = null;
    // Cleared only when it still points here, so releasing a superseded playback keeps the newer
    // one reachable.
    if (sTaken == this)
      sTaken = null;
    StoryPlaybackService.stop(mContext);
  }

  @Override
  public void show(@NonNull String title, int duration, int position, boolean playing)
  {
    mTitle = title;
    mPlaying = playing;
    StoryPlaybackService.update(mContext);
  }

  @Override
  public void clear()
  {
    mTitle = null;
    mPlaying = false;
    StoryPlaybackService.update(mContext);
  }

  /** Hands a command of the notification to the handler; false when none has the control. */
  public boolean press(@NonNull Command command)
  {
    // Read once into a local so the null check and the call use the same handler.
    final Handler handler = mHandler;
    return handler != null && handler.handle(command);
  }

  @NonNull
  public Notification notification(@NonNull Context context)
  {
    // The first action is chosen by mPlaying: after show with playing true it offers pause and
    // sends PAUSE, otherwise it offers play and sends PLAY. Next and stop use icon 0. Being
    // ongoing, the notification cannot be swiped away.
    return new NotificationCompat.Builder(context, "STORIES")
        .setSmallIcon(R.drawable.ic_logo_small)
        .setContentTitle(context.getString(R.string.stories_title))
        .setContentText(mTitle)
        .setOngoing(true)
        .setSilent(true)
        .addAction(mPlaying ? R.drawable.ic_story_pause : R.drawable.ic_story_play,
                   context.getString(mPlaying ? R.string.stories_pause : R.string.stories_play),
                   StoryPlaybackService.commandIntent(context, mPlaying ? Command.PAUSE : Command.PLAY))
        .addAction(0, context.getString(R.string.stories_next),
                   StoryPlaybackService.commandIntent(context, Command.NEXT_FRAGMENT))
        .addAction(0, context.getString(R.string.stories_stop),
                   StoryPlaybackService.commandIntent(context, Command.STOP))
        .build();
  }
}
