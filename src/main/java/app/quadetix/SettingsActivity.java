/*
 * Shows the story settings as a single preference fragment. The fragment loads its rows from XML
 * and binds the cached-story rows and the diagnostics rows to the application's StoryService.
 * While started, it listens to the service and refreshes both row groups on every change. Without
 * a service the whole screen is disabled and nothing listens.
 */
package app.quadetix;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import app.quadetix.stories.StoryCachePreferences;
import app.quadetix.stories.StoryDiagnosticsPreferences;
import app.quadetix.stories.StoryService;

/** The settings of the stories: the kept stories and the diagnostics. */
public final class SettingsActivity extends AppCompatActivity
{
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // This runs only on a fresh start: after recreation the fragment manager restores the fragment
    // itself, so adding it again would stack a second copy.
    if (savedInstanceState == null)
      getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new StoriesFragment()).commit();
  }

  public static final class StoriesFragment extends PreferenceFragmentCompat implements StoryService.Listener
  {
    @Nullable
    private StoryService mService;
    @Nullable
    private StoryCachePreferences mCache;
    @Nullable
    private StoryDiagnosticsPreferences mDiagnostics;

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
    {
      setPreferencesFromResource(R.xml.stories_preferences, rootKey);
      mService = MwmApplication.from(requireContext()).getStoryService();
      if (mService == null)
      {
        getPreferenceScreen().setEnabled(false);
        return;
      }
      mCache = new StoryCachePreferences(getPreferenceScreen(), mService);
      mDiagnostics = new StoryDiagnosticsPreferences(getPreferenceScreen(), mService.diagnostics());
    }

    // The rows follow the service's changes while the screen is shown.
    @Override
    public void onStart()
    {
      super.onStart();
      if (mService != null)
        mService.addListener(this);
    }

    @Override
    public void onStop()
    {
      if (mService != null)
        mService.removeListener(this);
      super.onStop();
    }

    @Override
    public void onStoriesChanged()
    {
      // This is reached only with a service, because the listener is added only when one exists,
      // so both row helpers are set here.
      mCache.update();
      mDiagnostics.update();
    }
  }
}
