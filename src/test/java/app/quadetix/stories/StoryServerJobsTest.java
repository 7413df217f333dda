/*
 * Runs the story service's server-backed jobs end to end. Narrating at the square spends listening
 * time that the server counts, and running out of time stops playback and preview loading. The
 * subscribe button opens the server's page, a wrong-place complaint skips the story and is sent,
 * and diagnostics switched on in the settings are uploaded. Tests drive the UI through Robolectric
 * activities and wait on the service and on the server's recorded mUsage, mFeedback and mEvents.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.quadetix.MainActivity;
import app.quadetix.R;
import app.quadetix.SettingsActivity;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryPlace;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The jobs that rest on the story server's account: listening time, subscription, complaints, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class StoryServerJobsTest extends StoryRun
{
  private void narrateSquare() throws InterruptedException
  {
    mService.setNarrating(true);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    // Waits until the square's story is actually playing, not just chosen.
    until(() -> mService.isPlaying() && mService.getEngine().shown().mTitle.equals("Granary Square"));
  }

  /** The stories screen, opened from the main activity. */
  private StoryScreen openScreen()
  {
    final FragmentActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.open_stories).performClick();
    // The click's fragment transaction runs on the main looper, so the looper is idled before the
    // fragment is looked up by tag.
    shadowOf(Looper.getMainLooper()).idle();
    return ((StoryScreenFragment) main.getSupportFragmentManager().findFragmentByTag(StoryScreenFragment.TAG)).mScreen;
  }

  @Test
  public void listeningIsCountedUntilTheAllowanceIsSpent() throws Exception
  {
    // Two free seconds against one-second fragments: the square's second fragment spends the
    // allowance.
    start(2);
    narrateSquare();
    // The square's two fragments spend the two free seconds; the server counts both.
    until(() -> mService.isOutOfTime() && !mService.isPlaying() &&
                mServer.mUsage.values().stream().anyMatch(usage -> usage.mUsed == 2.0));
    final StoryScreen screen = openScreen();
    assertEquals(StoryScreen.resetTimeText(mApp, mService), screen.mAllowance.getText().toString());
    assertTrue(screen.mAllowance.getText().toString().startsWith(mApp.getString(R.string.stories_time_spent)));
    // The next story is not fetched while the time is spent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertFalse(mService.isPlaying());
  }

  @Test
  public void aPreviewStillBeingMadeStopsLoadingWhenTheTimeIsSpent() throws Exception
  {
    start(2);
    narrateSquare();
    // Waits for cursor index 1, the square's second and last fragment, so only one free second is
    // left.
    until(() -> mService.getEngine().player().mCursor.mIndex == 1);
    // Chooses the church through a reserved map focus and asks for its story while the square
    // still plays.
    mService.placeChosen(mService.reserveMapFocus(), new FeatureId("Church of St. Ilya the Ferryman", 56.8408, 35.9085),
                         56.8408, 35.9085);
    mService.playSelected(mService.selectedPlayer());
    // The looper's clock stands still until the server has queued the church's story, so the square's
    // last second is spent before the next poll.
    for (int step = 0; mService.selectedPlayer().mPlaces.length == 0 ||
                       mService.selectedPlayer().mPlaces[0].mStatus != StoryPlace.Status.QUEUED; ++step)
    {
      assertTrue("Timed out", step < 3000);
      Thread.sleep(5);
      // idle() runs due tasks without moving the looper's clock, unlike until(), which advances
      // 100 ms a step.
      shadowOf(Looper.getMainLooper()).idle();
    }
    // The church's story is queued at the server, so the preview is still loading when the time
    // runs out.
    assertTrue(mService.isSelectedLoading());
    until(mService::isOutOfTime);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertFalse(mService.isSelectedLoading());
  }

  @Test
  public void theSubscriptionScreenOpensThePlaceholderPage() throws Exception
  {
    start(600);
    final SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
    activity.findViewById(R.id.stories_subscribe).performClick();
    // Waits until the activity has started another one. Its data must be the server's subscription
    // page for this device's account key.
    until(() -> shadowOf(activity).peekNextStartedActivity() != null);
    final Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(mServer.url() + "/subscription?account=" + StoryDevice.accountKey(StoryDevice.id(mApp)),
        browser.getDataString());
    assertEquals(mApp.getString(R.string.stories_web_placeholder),
        ((TextView) activity.findViewById(R.id.stories_subscription_message)).getText().toString());
  }

  @Test
  public void aWrongPlaceComplaintIsSentAndSkipsTheStory() throws Exception
  {
    start(600);
    narrateSquare();
    final ShownStory square = mService.getEngine().shown();
    openScreen().mReport.performClick();
    // The menu items use string resource ids as their ids, so the wrong-place entry is triggered
    // by R.string.stories_report_wrong_place.
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.string.stories_report_wrong_place, 0);
    // The skip is immediate: the shown story changes before the looper runs, while the send is
    // awaited below.
    assertNotEquals("Granary Square", mService.getEngine().shown().mTitle);
    // hasSent is asked with the story's key and generation time, both taken before the skip.
    until(() -> mService.hasSent("wrong_place", square.mKey, square.mGeneratedAt));
    assertTrue(mServer.mFeedback.contains(square.mKey + " wrong_place"));
  }

  @Test
  public void diagnosticsSwitchedOnInTheSettingsAreUploaded() throws Exception
  {
    start(600);
    final FragmentActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    final PreferenceFragmentCompat fragment =
        (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
    final SwitchPreferenceCompat toggle = fragment.findPreference("story_diagnostics");
    // Clicking the switch turns diagnostics on before narration starts, so the square's playback
    // yields events.
    toggle.performClick();
    assertTrue(toggle.isChecked());
    narrateSquare();
    until(() -> !mServer.mEvents.isEmpty() && mService.diagnostics().pending() == 0);
    // The open screen's rows follow: the server's retention days and no event left waiting.
    assertTrue(toggle.getSummary().toString().contains(mApp.getString(R.string.stories_diagnostics_retention_days, 30)));
    assertTrue(fragment.findPreference("story_diagnostics_retry").getSummary().toString()
        .startsWith(mApp.getString(R.string.stories_diagnostics_on) + "\n" + mApp.getString(R.string.stories_diagnostics_pending_count, 0)));
  }
}
