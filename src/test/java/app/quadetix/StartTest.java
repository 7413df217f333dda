/*
 * Drives the app's start under Robolectric and checks how the story service connects to the main
 * activity, the settings screen and the playback service. Each test builds a real activity and
 * reaches the service through the application. It then acts on a view or a preference and checks
 * the service state and the stored preferences. A service exists only when the secure ANDROID_ID
 * is set before the activity is built. setUp points the story server preference at a port with
 * nothing listening, so no test waits on the network.
 */
package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.quadetix.stories.StoryPlayback;
import app.quadetix.stories.StoryPlaybackService;
import app.quadetix.stories.StoryRemoteControl;
import app.quadetix.stories.StoryService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start joins the service to the main activity, the settings screen and the playback service. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  private MwmApplication mApp;

  @Before
  public void setUp()
  {
    // The Robolectric application is cast to MwmApplication so the tests can reach its prefs and
    // its story service; the runner sets it up again before each test.
    mApp = (MwmApplication) RuntimeEnvironment.getApplication();
    // No server answers at this address: these jobs need none.
    MwmApplication.prefs(mApp).edit().putString(MwmApplication.STORY_SERVER, "https://127.0.0.1:9").commit();
  }

  @Test
  public void withoutADeviceIdTheMainActivityOpensWithTheStoryControlsOff()
  {
    // No ANDROID_ID is put here, so after setup getStoryService stays null and the tour button is
    // disabled.
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNull(mApp.getStoryService());
    assertFalse(activity.findViewById(R.id.stories_tour_button).isEnabled());
  }

  @Test
  public void theTourButtonTurnsTheTourOnAndTheNotificationStopsIt()
  {
    // The id must be written before buildActivity, because setup is where the activity and
    // application look for the device id and create the service read on the next lines.
    Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "start-test");
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final StoryService service = mApp.getStoryService();

    // One click has three effects, checked in this order: StoryNarrator is stored as true, the
    // StoryPlayback slot is taken, and StoryPlaybackService is started.
    activity.findViewById(R.id.stories_tour_button).performClick();
    assertTrue(MwmApplication.prefs(mApp).getBoolean("StoryNarrator", false));
    assertNotNull(StoryPlayback.taken());
    final Intent started = shadowOf(mApp).getNextStartedService();
    assertEquals(StoryPlaybackService.class.getName(), started.getComponent().getClassName());

    // The STOP command is built as a PendingIntent, the form a notification action carries; its
    // saved intent is pulled out so the service can be started with it directly.
    final Intent stop = shadowOf(StoryPlaybackService.commandIntent(mApp, StoryRemoteControl.Command.STOP))
        .getSavedIntent();
    // startCommand(0, 1) passes flags 0 and start id 1, so onStartCommand runs once; after it
    // narration is off and the playback slot is released.
    Robolectric.buildService(StoryPlaybackService.class, stop).create().startCommand(0, 1);
    assertFalse(service.isNarrating());
    assertNull(StoryPlayback.taken());
  }

  @Test
  public void theSettingsRowsActOnTheService() throws Exception
  {
    Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "start-test");
    final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    final PreferenceFragmentCompat fragment =
        (PreferenceFragmentCompat) activity.getSupportFragmentManager().getFragments().get(0);
    final StoryService service = mApp.getStoryService();

    final SwitchPreferenceCompat diagnostics = fragment.findPreference("story_diagnostics");
    // callChangeListener runs the preference's listener as a user toggle would; the listener must
    // both enable diagnostics in the service and leave the switch checked.
    diagnostics.callChangeListener(true);
    assertTrue(service.diagnostics().isEnabled());
    assertTrue(diagnostics.isChecked());

    // A 4096-byte file under the cache's stories/audio folder gives storyCacheBytes something to
    // count, so the later zero shows the clear removed it.
    final File kept = new File(mApp.getCacheDir(), "stories/audio/old.mp3");
    kept.getParentFile().mkdirs();
    Files.write(kept.toPath(), new byte[4096]);
    assertTrue(service.storyCacheBytes() > 0);
    fragment.findPreference("story_cache").getOnPreferenceClickListener()
        .onPreferenceClick(fragment.findPreference("story_cache"));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The clear runs after the dialog's positive button; idling the main looper lets any work it
    // posted finish before the size is read again.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, service.storyCacheBytes());
  }
}
