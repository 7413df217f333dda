package app.quadetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;

import app.quadetix.sdk.map.MapController;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.stories.StoryService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import storyserver.StoryServer;

/** The jobs of the host - routing, emulation, the map and guidance speech - run through the app. */
@RunWith(RobolectricTestRunner.class)
public class HostJobsTest
{
  private static final double SQUARE_LAT = 56.8402, SQUARE_LON = 35.9010;
  private static final double CHURCH_LAT = 56.8408, CHURCH_LON = 35.9085;

  private StoryServer mServer;
  private MwmApplication mApp;
  private StoryService mService;
  private MediaPlayer mPlayer;

  @Before
  public void setUp() throws Exception
  {
    mServer = StoryServer.start(0, 3600);
    mApp = (MwmApplication) RuntimeEnvironment.getApplication();
    Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    MwmApplication.prefs(mApp).edit().putString(MwmApplication.STORY_SERVER, mServer.url()).commit();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    mService = mApp.getStoryService();
    mService.setNarrating(true);
    until(() -> mService.getProblem() == null);
  }

  @After
  public void tearDown()
  {
    RoutingController.get().closeRoute();
    mServer.stop();
  }

  /** Runs the main looper, its clock 100 ms a step, until the condition holds. */
  private static void until(BooleanSupplier condition) throws InterruptedException
  {
    for (int step = 0; !condition.getAsBoolean(); ++step)
    {
      assertTrue("Timed out", step < 3000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(5);
    }
  }

  private boolean narrates(String place)
  {
    final ShownStory shown = mService.getEngine().shown();
    return mService.isPlaying() && shown != null && place.equals(shown.mTitle);
  }

  private long buildRoute() throws InterruptedException
  {
    RoutingController.get().buildRoute(SQUARE_LAT, SQUARE_LON, SQUARE_LAT, 35.9600, "Poplar Hill");
    until(() -> mService.getEngine().routeId() != 0);
    return mService.getEngine().routeId();
  }

  @Test
  public void aBuiltRouteIsCollectedAndRegisteredAndItsCloseLeavesIt() throws Exception
  {
    final long route = buildRoute();
    assertTrue(mService.isFollowingNavigationRoute());
    assertTrue(mServer.mRoutes.containsKey(route));
    RoutingController.get().closeRoute();
    assertFalse(mService.isFollowingNavigationRoute());
    assertFalse(mService.getEngine().hasRoute());
  }

  @Test
  public void emulationMovesAlongTheRouteAtTheChosenSpeed() throws Exception
  {
    buildRoute();
    final List<Location> fixes = new ArrayList<>();
    mApp.getLocationHelper().addListener(fixes::add);
    mService.setEmulationSpeedKmh(36);
    mService.setEmulating(true);
    assertTrue(mService.isEmulating());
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
  public void guidanceSpeechPausesTheStoryAndResumesItTwoSecondsBack() throws Exception
  {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    until(() -> narrates("Granary Square") && mPlayer != null && mPlayer.getCurrentPosition() >= 5000);
    TtsPlayer.INSTANCE.speak(3000);
    final int paused = mPlayer.getCurrentPosition();
    assertFalse(mPlayer.isPlaying());
    until(() -> !TtsPlayer.INSTANCE.isSpeaking());
    assertTrue(mPlayer.isPlaying());
    assertEquals(paused - 2000, mPlayer.getCurrentPosition());
  }
}
