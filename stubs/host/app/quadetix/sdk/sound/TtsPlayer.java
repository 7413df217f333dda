package app.quadetix.sdk.sound;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

// Stands in for the map app's navigation guidance speech: speak() talks for a while and tells the listeners.
public enum TtsPlayer
{
  INSTANCE;

  private final List<SpeechListener> mListeners = new ArrayList<>();
  private boolean mSpeaking;

  public boolean isSpeaking()
  {
    return mSpeaking;
  }

  public void addSpeechListener(@NonNull SpeechListener listener)
  {
    mListeners.add(listener);
  }

  public void removeSpeechListener(@NonNull SpeechListener listener)
  {
    mListeners.remove(listener);
  }

  // Guidance speaks for the given time; it stops on the main looper.
  public void speak(long millis)
  {
    mSpeaking = true;
    for (SpeechListener listener : new ArrayList<>(mListeners))
      listener.onSpeechStarted();
    new Handler(Looper.getMainLooper()).postDelayed(() ->
    {
      mSpeaking = false;
      for (SpeechListener listener : new ArrayList<>(mListeners))
        listener.onSpeechStopped();
    }, millis);
  }

  public interface SpeechListener
  {
    void onSpeechStarted();

    void onSpeechStopped();
  }
}
