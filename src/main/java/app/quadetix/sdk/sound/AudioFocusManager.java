/*
 * Shares one audio focus request among named holders, so speech guidance and story playback can
 * duck other audio without competing for focus. The first take requests transient, duckable focus;
 * later takes reuse it while it is held, and only the release that empties the holder set abandons
 * it. System focus changes update the held flag and are passed to registered listeners. take can
 * request focus only after initialize has set the audio manager.
 */
package app.quadetix.sdk.sound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.media.AudioAttributesCompat;
import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum AudioFocusManager
{
  INSTANCE;

  public final AudioFocusRequestCompat mRequest;
  public final EnumSet<Holder> mHolders;
  public final List<Listener> mListeners;
  @Nullable
  public AudioManager mAudioManager;
  /**
   * Any focus change other than AUDIOFOCUS_GAIN, including a transient loss, clears this, so the
   * next take requests focus again.
   */
  public boolean mHasFocus;

  AudioFocusManager()
  {
    mRequest = new AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(new AudioAttributesCompat.Builder()
            .setUsage(AudioAttributesCompat.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributesCompat.CONTENT_TYPE_SPEECH)
            .build())
        .setOnAudioFocusChangeListener(this::onFocusChange)
        .build();
    mHolders = EnumSet.noneOf(Holder.class);
    mListeners = new ArrayList<>();
  }

  public void initialize(@NonNull Context context)
  {
    mAudioManager = ContextCompat.getSystemService(context, AudioManager.class);
  }

  @UiThread
  public boolean take(@NonNull Holder holder)
  {
    // Read before the add so GAIN is broadcast only when focus is regained for holders already
    // present, for example STORY taking after a loss while GUIDANCE still holds.
    boolean wasEmpty = mHolders.isEmpty();
    // EnumSet ignores duplicates, so taking twice with one holder needs only one release.
    mHolders.add(holder);

    if (mHasFocus)
      return true;

    if (mAudioManager == null)
      return false;

    mHasFocus = AudioManagerCompat.requestAudioFocus(mAudioManager, mRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    if (mHasFocus && !wasEmpty)
      notifyListeners(AudioManager.AUDIOFOCUS_GAIN);

    return mHasFocus;
  }

  @UiThread
  public void release(@NonNull Holder holder)
  {
    mHolders.remove(holder);

    // Without an AudioManager the holder set still changes, but mHasFocus is left unchanged.
    if (mHolders.isEmpty() && mAudioManager != null)
    {
      AudioManagerCompat.abandonAudioFocusRequest(mAudioManager, mRequest);
      mHasFocus = false;
    }
  }

  public void addListener(@NonNull Listener listener)
  {
    mListeners.add(listener);
  }

  public void removeListener(@NonNull Listener listener)
  {
    mListeners.remove(listener);
  }

  public final void onFocusChange(int focusChange)
  {
    mHasFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
    notifyListeners(focusChange);
  }

  public final void notifyListeners(int focusChange)
  {
    // Iterating a copy lets a listener add or remove listeners during its callback.
    for (Listener listener : new ArrayList<>(mListeners))
      listener.onAudioFocusChange(focusChange);
  }

  public enum Holder
  {
    GUIDANCE,
    STORY,
  }

  public interface Listener
  {
    void onAudioFocusChange(int focusChange);
  }

  /**
   * Framework-level attributes with the same usage and content type as the compat focus request.
   */
  public static final AudioAttributes AUDIO_ATTRIBUTES = new AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build();
}
