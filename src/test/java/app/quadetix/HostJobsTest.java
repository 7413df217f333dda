/*
 * Checks, through the running app, how the story service reacts to what the host does: building
 * and closing routes, emulated movement, moving the map, and speech and audio focus. Each test
 * starts from a running tour, acts through the host's singletons (RoutingController,
 * MapController, TtsPlayer, AudioFocusManager), then waits with until on the service's state or on
 * the server's route map.
 */
package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;

import app.quadetix.sdk.map.MapController;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.AudioFocusManager;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryPlace;
import app.quadetix.stories.StoryRun;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The jobs of the host - routing, emulation, the map and guidance speech - run through the app. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest extends StoryRun
{
  private static final double CHURCH_LAT = 56.8408, CHURCH_LON = 35.9085;

  private MediaPlayer mPlayer;

  @Before
  public void setUp() throws Exception
  {
    // Every test begins with the tour already started by StoryRun.
    startTour();
  }

  /**
   * True only while the service plays and the shown story's title equals place; with no shown
   * story it is false.
   */
  private boolean narrates(String place)
  {
    final ShownStory shown = mService.getEngine().shown();
    return mService.isPlaying() && shown != null && place.equals(shown.mTitle);
  }

  @Test
  public void aBuiltRouteIsCollectedAndRegisteredAndItsCloseDeletesIt() throws Exception
  {
    // The route id is the key the server registers, so it checks both sides of the link.
    final long route = buildRoute();
    assertTrue(mService.isFollowingNavigationRoute());
    assertTrue(mServer.mRoutes.containsKey(route));
    RoutingController.get().closeRoute();
    assertFalse(mService.isFollowingNavigationRoute());
    assertFalse(mService.getEngine().hasRoute());
    // The next fix moves the focus to the user's point, and the server's route is deleted.
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    // The deletion is waited for, not asserted at once, because it follows the location fix.
    until(() -> !mServer.mRoutes.containsKey(route));
  }

  @Test
  public void emulationMovesAlongTheRouteAtTheChosenSpeed() throws Exception
  {
    buildRoute();
    final List<Location> fixes = new ArrayList<>();
    // The listener is added before emulation starts, so the very first emulated fix is collected.
    mApp.getLocationHelper().addListener(fixes::add);
    // 36 km/h is 10 m/s, which is the speed the last fix must report.
    mService.setEmulationSpeedKmh(36);
    mService.setEmulating(true);
    assertTrue(mService.isEmulating());
    // Eleven fixes cover ten steps from the start. At 10 m/s, one second per step gives 10 m per
    // step, so the eleventh fix is 100 m along, asserted to within 1 m. Bearing 90 means the route
    // heads east from the square.
    until(() -> fixes.size() == 11);
    final Location last = fixes.get(10);
    assertEquals(10, last.getSpeed(), 1e-3);
    assertEquals(90, last.getBearing(), 1);
    final float[] moved = new float[1];
    Location.distanceBetween(SQUARE_LAT, SQUARE_LON, last.getLatitude(), last.getLongitude(), moved);
    assertEquals(100, moved[0], 1);
  }

  @Test
  public void theMapMovedWhileNotFollowingTellsItsPlaceAndFollowingGivesFocusBack() throws Exception
  {
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    // Following is turned off first, as the test is about a map moved while not following.
    MapController.get().setFollowing(false);
    MapController.get().moveViewport(CHURCH_LAT, CHURCH_LON, 16, true);
    until(() -> narrates("Church of St. Ilya the Ferryman"));
    // The user's fix leaves the focus on the map until the map follows the user again.
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    MapController.get().setFollowing(true);
    until(() -> narrates("Granary Square"));
    activity.pause().stop();
  }

  @Test
  public void closingThePlacePageOverTheMapsPlaceLeavesNoEndlessLoading() throws Exception
  {
    final ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
    MapController.get().setFollowing(false);
    MapController.get().moveViewport(CHURCH_LAT, CHURCH_LON, 16, true);
    // Waits until the first place is queued, so the page is closed while its story is still
    // loading.
    until(() -> mService.getEngine().places().length > 0 &&
                mService.getEngine().places()[0].mStatus == StoryPlace.Status.QUEUED);
    assertTrue(mService.isLoading());
    // The page opens on the same point as the map's place.
    MapController.get().choosePoint(CHURCH_LAT, CHURCH_LON);
    // Closing the page gives up the map's place, so nothing more is loaded for it.
    MapController.get().closePlacePage();
    assertFalse(mService.isLoading());
    activity.pause().stop();
  }

  @Test
  public void guidanceSpeechPausesTheStoryAndResumesItTwoSecondsBack() throws Exception
  {
    // 60 s fragments keep the story playing well past the 5 s mark the test waits for.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    // Waiting for at least 5000 ms means a 2000 ms rewind lands at 3000 or more, never clamped at
    // 0, so the exact equality below holds. For example, paused at 5000 resumes at 3000.
    until(() -> narrates("Granary Square") && mPlayer != null && mPlayer.getCurrentPosition() >= 5000);
    TtsPlayer.INSTANCE.speak(3000);
    // Read right after speak, because the assertion below shows the player has already stopped by
    // then.
    final int paused = mPlayer.getCurrentPosition();
    assertFalse(mPlayer.isPlaying());
    until(() -> !TtsPlayer.INSTANCE.isSpeaking());
    assertTrue(mPlayer.isPlaying());
    assertEquals(paused - 2000, mPlayer.getCurrentPosition());
  }

  @Test
  public void aStoryPausedDuringAShortFocusLossSoundsWhenResumed() throws Exception
  {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    until(() -> narrates("Granary Square") && mPlayer != null && mPlayer.isPlaying());
    // A transient loss pauses the player at once, as the next assertion shows.
    AudioFocusManager.INSTANCE.onFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertFalse(mPlayer.isPlaying());
    // The pause gives focus back, so no gain follows the other app's short loss.
    mService.setPaused(true);
    mService.setPaused(false);
    // Playing resumes immediately, with no focus gain event delivered.
    assertTrue(mPlayer.isPlaying());
  }
}
