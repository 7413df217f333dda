/*
 * Wraps the platform MediaPlayer as StoryAudio players. open builds a player, sets the audio
 * attributes, a partial wake lock and the file path, and prepares it before returning; only then
 * are completion and error listeners attached, which report the wrapper to the caller's events.
 * The wrapper turns IllegalStateException from a player in the wrong state into false or 0 instead
 * of letting it escape.
 */
package app.quadetix.stories;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import app.quadetix.sdk.sound.AudioFocusManager;
import app.quadetix.sdk.util.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Audio players on the platform {@link android.media.MediaPlayer}.
 */
public final class MediaStoryPlayers implements StoryAudio.Players
{
  /**
   * A platform recording. Decorator for {@link android.media.MediaPlayer}.
   */
  public static final class Player implements StoryAudio.Player
  {
    /** @invariant mPlayer != null. */
    public final MediaPlayer mPlayer;
    
    /** @param player A new media player, with its data source set. */
    public Player(@NonNull MediaPlayer player) { mPlayer = player; }
    
    @Override
    public boolean start()
    {
      try
      {
        // Throws IllegalStateException when the player is released or in its error state; that
        // case is logged and reported as false.
        mPlayer.start();
        return true;
      }
      catch (IllegalStateException e)
      {
        Logger.w(TAG, "The player does not start", e);
        return false;
      }
    }

    @Override
    public void pause()
    {
      // isPlaying is false in any illegal state, so pause is only reached on a playing player.
      if (isPlaying())
        mPlayer.pause();
    }

    @Override
    public boolean isPlaying()
    {
      try
      {
        return mPlayer.isPlaying();
      }
      catch (IllegalStateException e) { return false; }
    }
    
    @Override
    public int position()
    {
      try
      {
        // Milliseconds; 0 stands for any state in which the position is unavailable.
        return mPlayer.getCurrentPosition();
      }
      catch (IllegalStateException e) { return 0; }
    }

    @Override
    public int duration()
    {
      try
      {
        return mPlayer.getDuration();
      }
      catch (IllegalStateException e) { return 0; }
    }

    @Override
    public void seekTo(int position) { mPlayer.seekTo(position); }

    @Override
    public void release() { mPlayer.release(); }
  } // Player
  
  // Implementation //////////////////////////////////////////////////////////

  public static final String TAG = "MediaStoryPlayers";

  /** The application context. */
  public final Context mContext;
  
  /**
   * @param context The local context, to take the application one.
   */
  public MediaStoryPlayers(Context context)
  {
    // Keeps the application context, so the factory does not hold on to the caller's context.
    mContext = context.getApplicationContext();
  }

  @NonNull
  @Override
  public final StoryAudio.Player open(final File file, final StoryAudio.Events events)
  {
    var player = new MediaPlayer();
    var wrapper = new Player(player);
    try
    {
      player.setAudioAttributes(AudioFocusManager.AUDIO_ATTRIBUTES);
      player.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
      player.setDataSource(file.getPath());
      // Synchronous preparation, which blocks until the file is ready to play.
      player.prepare();
    }
    catch (IOException | RuntimeException e)
    {
      // Frees the native player before failing, since the caller never receives it.
      player.release();
      // Throws the IOException itself, or wraps a runtime exception in one, although open declares
      // no checked exception.
      throw MediaStoryPlayers.<RuntimeException>sneakyThrow(
          e instanceof IOException? e : new IOException(StoryService.reasonOf(e), e));
    }
    player.setOnCompletionListener(mp -> events.onCompletion(wrapper));
    player.setOnErrorListener((mp, what, extra) ->
    {
      Logger.w(TAG, "The player has stopped a fragment of " + file + ": what = " + what + ", extra = " + extra);
      events.onError(wrapper);
      // Returning true marks the error as handled, so MediaPlayer does not also invoke the
      // completion listener.
      return true;
    });
    return wrapper;
  }

  /** Throws a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast is erased at run time, so the given Throwable is thrown unchanged.
    throw (T) thrown;
  }
}
