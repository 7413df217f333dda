/*
 * Base for tests that run the real story service against a local StoryServer. start() wires the
 * app to the server, and until() drives Robolectric's main looper by hand while real time passes
 * for the server. Call start() or startTour() first; stopServer() clears the shared route and
 * stops the server after each test.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.routing.RoutingController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import storyserver.StoryServer;

/** The app's story service run against the story server stand-in, the main looper driven by hand. */
public abstract class StoryRun
{
  public static final double SQUARE_LAT = 56.8402, SQUARE_LON = 35.9010;

  public StoryServer mServer;
  public MwmApplication mApp;
  public StoryService mService;

  /** Starts the server with the day's free seconds and points the app's story service at it. */
  public void start(int freeSeconds) throws Exception
  {
    mServer = StoryServer.start(0, freeSeconds);
    mApp = (MwmApplication) RuntimeEnvironment.getApplication();
    // A fixed ANDROID_ID, so anything the app derives from it repeats across runs.
    Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
    // commit() writes at once, so the server URL is stored before the story service is fetched
    // below.
    MwmApplication.prefs(mApp).edit().putString(MwmApplication.STORY_SERVER, mServer.url()).commit();
    // Stands in for the device's decoder: every fragment sounds for a second.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    mService = mApp.getStoryService();
  }

  /** Starts with the tour on, once the server's first answers are taken. */
  public void startTour() throws Exception
  {
    start(3600);
    mService.setNarrating(true);
    until(() -> mService.getProblem() == null);
  }

  /** Stands in for the user building a route east from the square; returns the server's route id. */
  public long buildRoute() throws InterruptedException
  {
    RoutingController.get().buildRoute(SQUARE_LAT, SQUARE_LON, SQUARE_LAT, 35.9600, "Poplar Hill");
    until(() -> mService.getEngine().routeId() != 0);
    return mService.getEngine().routeId();
  }

  @After
  public void stopServer()
  {
    // RoutingController is a process-wide singleton, so a route left by one test would carry into
    // the next.
    RoutingController.get().closeRoute();
    if (mServer != null)
      mServer.stop();
  }

  /** Runs the main looper, its clock 100 ms a step, until the condition holds. */
  public static void until(BooleanSupplier condition) throws InterruptedException
  {
    // At most 3000 steps, which is 300 s of looper time. The 5 ms real sleep on each step lets the
    // server's answers arrive.
    for (int step = 0; !condition.getAsBoolean(); ++step)
    {
      assertTrue("Timed out", step < 3000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(5);
    }
  }
}
