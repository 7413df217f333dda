/*
 * Keeps the two story settings, the narration switch and the emulation speed in km/h. Preferences
 * stores them in SharedPreferences under fixed keys and falls back to off and 60 km/h when a value
 * was never written. Setters use apply(), so later reads see the new value at once while the disk
 * write happens in the background.
 */
package app.quadetix.stories;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/** Settings of the stories. */
public interface StorySettings
{
  boolean isNarrating();

  void setNarrating(boolean narrating);

  int getEmulationSpeedKmh();

  void setEmulationSpeedKmh(int kmh);

  final class Preferences implements StorySettings
  {
    @NonNull
    public final SharedPreferences mPreferences;

    public Preferences(@NonNull SharedPreferences preferences)
    {
      mPreferences = preferences;
    }

    @Override
    public boolean isNarrating()
    {
      // Off unless the user turned it on.
      return mPreferences.getBoolean("StoryNarrator", false);
    }

    @Override
    public void setNarrating(boolean narrating)
    {
      mPreferences.edit().putBoolean("StoryNarrator", narrating).apply();
    }

    @Override
    public int getEmulationSpeedKmh()
    {
      return mPreferences.getInt("StoryEmulationSpeedKmh", 60);
    }

    @Override
    public void setEmulationSpeedKmh(int kmh)
    {
      // No range check: zero, negative or any other int is stored as given.
      mPreferences.edit().putInt("StoryEmulationSpeedKmh", kmh).apply();
    }
  }
}
