package app.quadetix.stories;

import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.R;
import app.quadetix.sdk.sound.AudioFocusManager;
import app.quadetix.sdk.sound.TtsPlayer;

import java.io.File;
import java.io.IOException;

// Plays story audio files for the service: waits while navigation guidance speaks, follows audio focus,
// reports media diagnostics and keeps the now-playing display up to date.
public final class StoryAudio implements StoryAudioPlaying<File>, TtsPlayer.SpeechListener, AudioFocusManager.Listener
{
  @NonNull
  public final Players mPlayers;
  @NonNull
  public final Guidance mGuidance;
  @NonNull
  public final Focus mFocus;
  @NonNull
  public final NowPlaying mNowPlaying;
  @NonNull
  public final StoryTexts mTexts;

  public Player mPlayer;
  public String mTitle = "";
  public Listener mListener;
  @Nullable
  public StoryDiagnostics.Media mMedia; // present while playback is allowed — cleared with every session teardown
  public boolean mHasSounded;
  public boolean mPaused;
  public boolean mWaitsForGuidance;
  public boolean mInterrupted; // audio focus taken by something else

  /**
   * Events are matched by player identity, so callbacks from a replaced or released player are
   * ignored.
   */
  public final Events mEvents = new Events()
  {
    @Override
    public void onCompletion(Player player)
    {
      if (player == mPlayer)
        end(Outcome.TOLD);
    }

    @Override
    public void onError(Player player)
    {
      if (player == mPlayer)
        end(Outcome.STOPPED);
    }
  };

  public StoryAudio(@NonNull Players players, @NonNull Guidance guidance, @NonNull Focus focus,
                    @NonNull NowPlaying nowPlaying, @NonNull StoryTexts texts)
  {
    mPlayers = players;
    mGuidance = guidance;
    mFocus = focus;
    mNowPlaying = nowPlaying;
    mTexts = texts;
  }

  @Override
  public long offsetMs()
  {
    // Returns 0 without a player and never a negative position.
    return mPlayer == null ? 0 : Math.max(0, mPlayer.position());
  }

  // reports only while a media diagnostics sink is present
  public void diagnostic(@NonNull String event, @NonNull String reason)
  {
    if (mMedia != null)
    {
      mMedia.audio(event, reason, offsetMs(), mPlayer == null ? null : (long)Math.max(0, mPlayer.duration()));
    }
  }

  // pauses the sound, reporting it — a no-op (no event) when nothing played
  public void pauseSound(@NonNull String reason)
  {
    if (mPlayer == null)
      return;
    // Reports a pause only if sound was actually playing, but pauses regardless.
    if (mPlayer.isPlaying())
      diagnostic("audio_pause", reason);
    mPlayer.pause();
  }

  // credits that sound reached the listener: a segment start, or a resume after a pause
  public void sounded(@NonNull String resumeReason)
  {
    // The first sound of a session is reported as a start with reason "none". Later sounds are
    // reported as resumes with the given reason.
    diagnostic(mHasSounded ? "audio_resume" : "audio_start",
               mHasSounded ? resumeReason : "none");
    mHasSounded = true;
  }

  @Override
  public void setListener(@Nullable Listener listener)
  {
    mListener = listener;
  }

  @Override
  public boolean isPaused()
  {
    return mPaused;
  }

  @Nullable
  @Override
  public String play(@NonNull String title, @NonNull File audio, @Nullable StoryDiagnostics.Media media)
  {
    // Any previous session is torn down before a new one opens.
    stop();
    mMedia = media;
    mHasSounded = false;
    // Focus is not requested while the user has paused. goOn takes it when playback resumes. A
    // null return means success; otherwise the return is the message to show.
    if (!mPaused && !mFocus.take())
    {
      diagnostic("audio_error", "audio_focus");
      mMedia = null;
      return mTexts.get(R.string.stories_error_playback_not_started);
    }
    try
    {
      mPlayer = mPlayers.open(audio, mEvents);
    }
    catch (IOException e)
    {
      diagnostic("audio_error", "storage");
      mMedia = null;
      return mTexts.get(R.string.stories_error_playback_failed, StoryService.reasonOf(e));
    }
    mTitle = title;
    // A segment that opens while guidance speaks waits until the speech stops.
    mWaitsForGuidance = mGuidance.isSpeaking();
    // If the audio cannot be heard yet, the player stays opened but unstarted, and goOn starts it
    // later.
    if (mayBeHeard())
    {
      if (!mPlayer.start())
      {
        diagnostic("audio_error", "decoder");
        stop();
        return mTexts.get(R.string.stories_error_playback_not_started);
      }
      sounded("none");
    }
    showNowPlaying();
    return null;
  }

  @Override
  public void setPaused(boolean paused)
  {
    // Setting the same value does nothing, which prevents duplicate events.
    if (paused == mPaused)
      return;
    mPaused = paused;
    if (paused)
    {
      pauseSound("user");
      // Pausing gives focus back, so no gain ends a short loss; resuming asks for focus again in
      // goOn. A user resume does not rewind.
      mInterrupted = false;
      mFocus.release();
      showNowPlaying();
    }
    else
    {
      goOn(false, "user");
    }
  }

  @Override
  public void stop()
  {
    Player player = mPlayer;
    if (player != null && player.isPlaying()) // a context-driven stop not closed by a finish/stop event
      diagnostic("audio_pause", "context_change");
    // State is cleared even when there is no player, so a later session starts with no leftover
    // flags.
    mPlayer = null;
    mMedia = null;
    mHasSounded = false;
    mWaitsForGuidance = false;
    mInterrupted = false;
    if (player == null)
      return;
    // Shows the final, not-playing position while the player can still report it, then releases
    // the player.
    mNowPlaying.show(mTitle, player.duration(), player.position(), false);
    player.release();
  }

  @Override
  public void releaseSession()
  {
    stop();
    mNowPlaying.clear();
    mFocus.release();
  }

  // TtsPlayer.SpeechListener — navigation guidance takes precedence over the story
  @Override
  public void onSpeechStarted()
  {
    // Speech with no open session sets no waiting flag.
    if (mPlayer == null)
      return;
    mWaitsForGuidance = true;
    pauseSound("navigation");
    showNowPlaying();
  }

  @Override
  public void onSpeechStopped()
  {
    // Resumes only when this audio paused for guidance, rewinding two seconds.
    if (!mWaitsForGuidance)
      return;
    mWaitsForGuidance = false;
    goOn(true, "navigation");
  }

  // AudioFocusManager.Listener
  @Override
  public void onAudioFocusChange(int focusChange)
  {
    switch (focusChange)
    {
    case AudioManager.AUDIOFOCUS_LOSS:
      // Focus lost for good: drop any pending resume and pause as if by the user, who resumes by hand.
      mInterrupted = false;
      if (!mPaused)
      {
        pauseSound("audio_focus");
        // pauseSound has already stopped the sound, so the pauseSound inside setPaused reports no
        // second "user" pause. setPaused also releases focus.
        setPaused(true);
        if (mListener != null) mListener.onPausedBySystem();
      }
      break;
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
      // Transient loss marks an interruption only for an open session. AUDIOFOCUS_GAIN then
      // resumes it with a rewind.
      if (mPlayer != null)
      {
        mInterrupted = true;
        pauseSound("audio_focus");
        showNowPlaying();
      }
      break;
    case AudioManager.AUDIOFOCUS_GAIN:
      if (mInterrupted)
      {
        mInterrupted = false;
        goOn(true, "audio_focus");
      }
      break;
    }
  }

  public boolean mayBeHeard()
  {
    // Sound may play only when guidance, focus loss and user pause all allow it.
    return !mWaitsForGuidance && !mInterrupted && !mPaused;
  }

  public void goOn(boolean rewind, @NonNull String reason)
  {
    if (mPlayer != null && mayBeHeard())
    {
      // Rewinds two seconds, clamped at 0. For example, 7000 becomes 5000 and 1500 becomes 0.
      if (rewind)
        mPlayer.seekTo(Math.max(0, mPlayer.position() - 2000)); // rewind two seconds
      if (!mFocus.take())
      {
        diagnostic("audio_error", "audio_focus");
        mMedia = null;
        // Denied focus ends the session as STOPPED instead of leaving it silently waiting.
        end(Outcome.STOPPED);
        return;
      }
      if (!mPlayer.start())
      {
        end(Outcome.STOPPED);
        return;
      }
      sounded(reason);
      showNowPlaying();
    }
  }

  public void end(@NonNull Outcome outcome)
  {
    // The reached offset (the duration once told) is read before stop releases the player, and 0 is
    // used when there is none.
    long offset = mPlayer == null ? 0
                                  : Math.max(0, outcome == Outcome.TOLD ? mPlayer.duration() : mPlayer.position());
    diagnostic(outcome == Outcome.TOLD ? "audio_finish" : "audio_error",
               outcome == Outcome.TOLD ? "completed" : "decoder");
    mMedia = null; // stop()'s pause-on-context-change report must not fire after this one
    stop();
    if (mListener != null)
      mListener.onEnd(outcome, offset);
  }

  public void showNowPlaying()
  {
    if (mPlayer != null)
      mNowPlaying.show(mTitle, mPlayer.duration(), mPlayer.position(), mPlayer.isPlaying());
  }

  // The shared audio channel that story audio asks for while it plays.
  public interface Focus
  {
    /** @return whether the channel is granted. */
    boolean take();

    void release();
  }

  // The player behind a session.
  public interface Player
  {
    /** @return whether playback started. */
    boolean start();

    void pause();

    boolean isPlaying();

    /** @return position in ms. */
    int position();

    /** @return duration in ms. */
    int duration();

    void seekTo(int milliseconds);

    void release();
  }

  /**
   * Player callbacks. The player is passed back so that stale players can be told apart.
   */
  public interface Events
  {
    void onCompletion(Player player);

    void onError(Player player);
  }

  // Builds players for a session; throws IOException when the source cannot feed a player.
  public interface Players
  {
    @NonNull
    Player open(@NonNull File source, @NonNull Events events) throws IOException;
  }

  // Shows the playing session to the system and clears it after.
  public interface NowPlaying
  {
    void show(@NonNull String title, int duration, int position, boolean playing);

    void clear();
  }

  // Whether navigation guidance is speaking.
  public interface Guidance
  {
    boolean isSpeaking();
  }
}
