/*
 * Binds a diagnostics switch and a retry preference to StoryDiagnostics. The constructor finds
 * both by key and fails at once if either is absent. Each listener changes the diagnostics first
 * and then calls update(), which rebuilds the checked state, the summaries and the retry button's
 * enabled state from the diagnostics.
 */
package app.quadetix.stories;

import android.content.Context;
import android.text.format.Formatter;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import app.quadetix.R;

public final class StoryDiagnosticsPreferences
{
  public final PreferenceScreen mScreen;
  public final StoryDiagnostics mDiagnostics;
  public final SwitchPreferenceCompat mToggle;
  public final Preference mRetry;

  public StoryDiagnosticsPreferences(PreferenceScreen screen, StoryDiagnostics diagnostics)
  {
    mScreen = screen;
    mDiagnostics = diagnostics;
    mToggle = screen.findPreference("story_diagnostics");
    mRetry = screen.findPreference("story_diagnostics_retry");
    if (mToggle == null || mRetry == null)
      throw new StoryDiagnosticsLog.Unexpected("Missing diagnostic preferences");

    mToggle.setOnPreferenceChangeListener((preference, value) -> {
      mDiagnostics.setEnabled((Boolean) value);
      update();
      // Returning false stops the switch from applying the value itself; update() has already set
      // it from isEnabled(), so the switch shows the state the diagnostics actually took.
      return false;
    });

    mRetry.setOnPreferenceClickListener(preference -> {
      mDiagnostics.refresh();
      update();
      return true;
    });
    update();
  }

  public void update()
  {
    final Context context = mScreen.getContext();
    mToggle.setChecked(mDiagnostics.isEnabled());

    // A retention of zero days shows the server-disabled text instead of a day count.
    final String server = mDiagnostics.retentionDays() == 0
        ? context.getString(R.string.stories_diagnostics_server_disabled)
        : context.getString(R.string.stories_diagnostics_retention_days, mDiagnostics.retentionDays());
    // MAX_BYTES is formatted as a short size, about 1 MB.
    mToggle.setSummary(context.getString(R.string.stories_diagnostics_about) + "\n" + server + "\n"
        + context.getString(R.string.stories_diagnostics_local_policy,
                            StoryDiagnostics.MAX_EVENTS,
                            Formatter.formatShortFileSize(context, StoryDiagnostics.MAX_BYTES)));

    // Retry is possible while enabled and not already sending, and after a storage error even when
    // diagnostics are off.
    mRetry.setEnabled((mDiagnostics.isEnabled() && mDiagnostics.state() != StoryDiagnostics.State.SENDING) ||
                      mDiagnostics.state() == StoryDiagnostics.State.STORAGE_ERROR);
    mRetry.setSummary(mDiagnostics.summary(context::getString));
  }
}
