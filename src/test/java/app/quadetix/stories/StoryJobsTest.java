/*
 * Runs each story job end to end through the app. setUp starts a tour before every test. Each test
 * then sets a location, builds a route or picks a map feature, and polls with until for the
 * service to reach a state. mApp, mService, mServer and SQUARE_LAT/SQUARE_LON come from StoryRun.
 * The jobs are narration at a point and along a route, route download, a preview of a place chosen
 * on the map, moving the player, and telling kept stories with the server stopped.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.quadetix.MainActivity;
import app.quadetix.R;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.map.MapController;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryPlace;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each story job run through the app against the story server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoryJobsTest extends StoryRun
{
  @Before
  public void setUp() throws Exception
  {
    startTour();
  }

  private static String title(StoryService service)
  {
    // shown() can be null before any story is shown, so the title is null then.
    final ShownStory shown = service.getEngine().shown();
    return shown == null ? null : shown.mTitle;
  }

  private void narrateSquare() throws InterruptedException
  {
    // Narration counts as started only when audio is playing, the shown title is Granary Square
    // and the player's cursor is at index 0; movesThePlayer and tellsKeptStoriesOffline build on
    // this state.
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    until(() -> mService.isPlaying() && "Granary Square".equals(title(mService)) &&
                mService.getEngine().player().mCursor.mIndex == 0);
  }

  @Test
  public void narratesThePlacesAtAPoint() throws Exception
  {
    final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The story screen is added as a DialogFragment by transaction; executePendingTransactions
    // makes it findable by tag at once.
    main.findViewById(R.id.open_stories).performClick();
    main.getSupportFragmentManager().executePendingTransactions();
    final View view = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(StoryScreenFragment.TAG))
        .requireView();
    final ViewGroup hierarchy = view.findViewById(R.id.stories_hierarchy);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    // The server makes the stories on a later ask; meanwhile the places and the loading line show.
    until(() -> mService.getEngine().places().length == 4
                && mService.getEngine().places()[0].mStatus == StoryPlace.Status.QUEUED);
    assertTrue(hierarchy.getChildCount() == 4 && hierarchy.getChildAt(0).isShown());
    // The expected row text is built from the same string resources the screen uses, so the check
    // follows changes to those texts.
    assertEquals(mApp.getString(R.string.stories_place_diagnostic, "Granary Square",
                                mApp.getString(R.string.stories_state_queued)),
                 ((TextView) hierarchy.getChildAt(3)).getText().toString());
    assertTrue(view.findViewById(R.id.stories_playing_owner).isShown());
    assertEquals(mApp.getString(R.string.stories_loading),
                 ((TextView) view.findViewById(R.id.stories_playing_owner)).getText().toString());
    narrateSquare();
    assertEquals("Kalvograd", mService.getEngine().places()[1].mName);
  }

  @Test
  public void narratesAlongTheRoute() throws Exception
  {
    buildRoute();
    // This fix lies along the built route, and narration there reaches the fire tower's story.
    mApp.getLocationHelper().setLocation(56.8406, 35.9320);
    until(() -> mService.isPlaying() && "Kalvograd Fire Tower".equals(title(mService)));
  }

  @Test
  public void downloadsTheRoute() throws Exception
  {
    buildRoute();
    // prepareRoute starts the download; isRouteDownloaded is checked against the service's current
    // preparation.
    mService.prepareRoute();
    until(() -> mService.isRouteDownloaded(mService.getPreparation()));
  }

  @Test
  public void previewsAPlaceChosenOnTheMap() throws Exception
  {
    final String church = "Church of St. Ilya the Ferryman";
    final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    final View card = main.get().findViewById(R.id.pp__story_card);
    final View listen = main.get().findViewById(R.id.stories_listen);
    // Choosing the feature shows the story card at once, but the listen button is enabled only
    // later, hence the wait.
    MapController.get().chooseFeature(new FeatureId(church, 56.8408, 35.9085));
    assertEquals(View.VISIBLE, card.getVisibility());
    until(listen::isEnabled);
    listen.performClick();
    // Robolectric's clock can pass the whole story within one step here, so the test waits for it
    // to be told rather than to sound.
    until(() -> church.equals(title(mService)) && mService.selectedPlayer().mPlaces[0].mTold > 0);
    assertEquals(church, mService.selectedPlayer().mPlaces[0].mName);
    // Closing the place page hides the card; main.stop() then moves the activity to stopped before
    // the test ends.
    MapController.get().closePlacePage();
    assertEquals(View.GONE, card.getVisibility());
    main.stop();
  }

  @Test
  public void movesThePlayer() throws Exception
  {
    narrateSquare();
    // With these flags the cursor goes from index 0 to 1; with the first flag true the shown title
    // becomes Kalvograd.
    mService.movePlayer(mService.getEngine().player(), false, true);
    assertEquals(1, mService.getEngine().player().mCursor.mIndex);
    mService.movePlayer(mService.getEngine().player(), true, true);
    assertEquals("Kalvograd", title(mService));
  }

  @Test
  public void tellsKeptStoriesOffline() throws Exception
  {
    narrateSquare();
    // Waiting until loading ends means the story has been kept before the server is stopped.
    until(() -> !mService.isLoading());
    mServer.stop();
    // A new service over the same app files, with the server down, must find the kept story, play
    // it and report itself offline.
    final StoryService restarted = Stories.create(mApp);
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    until(() -> restarted.isOffline() && restarted.isPlaying());
    assertEquals("Granary Square", title(restarted));
  }
}
