/*
 * Runs the map screen and connects its story controls to one StoryService that it gets from the
 * application. onSafeCreate builds the tour button and the place story card only when a service
 * exists. onStart attaches them, registers this activity as a MapController listener and tells the
 * service the app is in the foreground. onStop undoes this in reverse order. While the activity is
 * registered, each map event (a chosen feature, a closed place page, a viewport or following
 * change) goes straight to the matching service call.
 */
package app.quadetix;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.sdk.bookmarks.data.FeatureId;
import app.quadetix.sdk.map.MapController;
import app.quadetix.stories.PlaceStoryCard;
import app.quadetix.stories.StoryScreenFragment;
import app.quadetix.stories.StoryService;
import app.quadetix.stories.StoryTourButton;
import app.quadetix.stories.SubscriptionActivity;

/** The map screen: the tour button, the stories and settings screens and the place page's story card. */
public final class MainActivity extends BaseMwmFragmentActivity implements MapController.Listener
{
  @Nullable
  private StoryService mService;
  @Nullable
  private StoryTourButton mTourButton;
  @Nullable
  private PlaceStoryCard mCard;

  @Override
  protected int getContentLayoutResId()
  {
    return R.layout.main_activity;
  }

  @Override
  protected void onSafeCreate(@Nullable Bundle savedInstanceState)
  {
    findViewById(R.id.open_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    mService = MwmApplication.from(this).getStoryService();
    // Without a service (no device id) the story controls stay off.
    findViewById(R.id.stories_tour_button).setEnabled(mService != null);
    findViewById(R.id.open_stories).setEnabled(mService != null);
    if (mService == null)
      return;
    // Both helpers share the one service. They are built once here, and after that each start and
    // stop only attaches or detaches them.
    mTourButton = new StoryTourButton(findViewById(R.id.stories_tour_button), mService);
    mCard = new PlaceStoryCard(findViewById(R.id.place_page), mService, () -> SubscriptionActivity.open(this));
    findViewById(R.id.open_stories).setOnClickListener(v -> StoryScreenFragment.show(getSupportFragmentManager()));
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // This check mirrors onSafeCreate: without a service the helpers were never built, so there is
    // nothing to attach or register.
    if (mService == null)
      return;
    mTourButton.attach();
    mCard.attach();
    MapController.get().addListener(this);
    mService.onForeground();
  }

  @Override
  protected void onStop()
  {
    // Teardown reverses onStart: the map listener goes first, then the card, then the tour button.
    if (mService != null)
    {
      MapController.get().removeListener(this);
      mCard.detach();
      mTourButton.detach();
    }
    super.onStop();
  }

  @Override
  public void onFeatureChosen(@NonNull FeatureId feature, double latitude, double longitude)
  {
    // The focus is reserved first, and the value reserveMapFocus returns is passed back into
    // placeChosen together with the feature and its position.
    mService.placeChosen(mService.reserveMapFocus(), feature, latitude, longitude);
  }

  @Override
  public void onPlacePageClosed()
  {
    mService.closeMapFocus();
  }

  @Override
  public void onViewportChanged(double latitude, double longitude, int zoom, boolean moving)
  {
    mService.viewportChanged(latitude, longitude, zoom, moving);
  }

  @Override
  public void onFollowingChanged(boolean following)
  {
    mService.mapFollowingChanged(following);
  }
}
