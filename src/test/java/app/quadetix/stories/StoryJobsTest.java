package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.stories.ShownStory;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import storyserver.StoryServer;

/** Each story job run through the app against the story server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest
{
  private static final double SQUARE_LAT = 56.8402, SQUARE_LON = 35.9010;

  private StoryServer mServer;
  private MwmApplication mApp;
  private StoryService mService;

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

  private static String title(StoryService service)
  {
    final ShownStory shown = service.getEngine().shown();
    return shown == null ? null : shown.mTitle;
  }

  private void narrateSquare() throws InterruptedException
  {
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    until(() -> mService.isPlaying() && "Granary Square".equals(title(mService)) &&
                mService.getEngine().player().mCursor.mIndex == 0);
  }

  private void buildRoute() throws InterruptedException
  {
    RoutingController.get().buildRoute(SQUARE_LAT, SQUARE_LON, SQUARE_LAT, 35.9600, "Poplar Hill");
    until(() -> mService.getEngine().routeId() != 0);
  }

  @Test
  public void narratesThePlacesAtAPoint() throws Exception
  {
    narrateSquare();
    assertEquals("Kalvograd", mService.getEngine().places()[1].mName);
  }

  @Test
  public void narratesAlongTheRoute() throws Exception
  {
    buildRoute();
    mApp.getLocationHelper().setLocation(56.8406, 35.9320);
    until(() -> mService.isPlaying() && "Kalvograd Fire Tower".equals(title(mService)));
  }

  @Test
  public void downloadsTheRoute() throws Exception
  {
    buildRoute();
    mService.prepareRoute();
    until(() -> mService.isRouteDownloaded(mService.getPreparation()));
  }

  @Test
  public void previewsAChosenPlace() throws Exception
  {
    final String church = "Church of St. Ilya the Ferryman";
    mService.placeChosen(mService.reserveMapFocus(), new FeatureId(church, 56.8408, 35.9085), 56.8408, 35.9085);
    mService.playSelected(mService.selectedPlayer());
    until(() -> mService.isPlaying() && church.equals(title(mService)));
    assertEquals(church, mService.selectedPlayer().mPlaces[0].mName);
  }

  @Test
  public void movesThePlayer() throws Exception
  {
    narrateSquare();
    mService.movePlayer(mService.getEngine().player(), false, true);
    assertEquals(1, mService.getEngine().player().mCursor.mIndex);
    mService.movePlayer(mService.getEngine().player(), true, true);
    assertEquals("Kalvograd", title(mService));
  }

  @Test
  public void tellsKeptStoriesOffline() throws Exception
  {
    narrateSquare();
    until(() -> !mService.isLoading());
    mServer.stop();
    final StoryService restarted = Stories.create(mApp);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    until(() -> restarted.isOffline() && restarted.isPlaying());
    assertEquals("Granary Square", title(restarted));
  }
}
