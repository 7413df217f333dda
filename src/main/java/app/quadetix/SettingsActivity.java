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
    if (savedInstanceState == null)
      getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new StoriesFragment()).commit();
  }

  public static final class StoriesFragment extends PreferenceFragmentCompat
  {
    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey)
    {
      setPreferencesFromResource(R.xml.stories_preferences, rootKey);
      final StoryService service = MwmApplication.from(requireContext()).getStoryService();
      if (service == null)
      {
        getPreferenceScreen().setEnabled(false);
        return;
      }
      new StoryCachePreferences(getPreferenceScreen(), service);
      new StoryDiagnosticsPreferences(getPreferenceScreen(), service.diagnostics());
    }
  }
}
