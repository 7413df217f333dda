package app.quadetix.stories;

import android.view.View;
import android.widget.TextView;

import app.quadetix.R;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryPlayerState;

// The playback buttons of the stories, bound to the shared story service.
public final class StoryControls implements StoryService.Listener
{
  public final View mRoot;
  public final StoryService mService;

  public boolean mAttached;

  public StoryControls(View root, StoryService service)
  {
    mRoot = root;
    mService = service;
  }

  public void attach()
  {
    // Attaching twice would register this listener twice, so a repeated attach does nothing.
    if (mAttached)
      return;
    mAttached = true;
    mService.addListener(this);
    // Draws the current state at once instead of waiting for the first change.
    onStoriesChanged();
  }

  public void detach()
  {
    mService.removeListener(this);
    mAttached = false;
  }

  // Enables or disables a button and binds its click to the action.
  public final void action(int id, boolean enabled, Runnable action)
  {
    final View button = mRoot.findViewById(id);
    button.setEnabled(enabled);
    // The new click listener replaces the button's earlier one, so rebinding on every change
    // leaves one action per button.
    button.setOnClickListener(v -> action.run());
  }

  @Override
  public void onStoriesChanged()
  {
    // These values are captured when the buttons are bound. The clicks compare against them rather
    // than reading them again.
    final ShownStory shown = mService.getEngine().shown();
    final boolean playing = mService.isPlaying();
    final StoryPlayerState player = mService.getEngine().player();

    // The place being played, or the shown story with the state of the tour.
    final TextView owner = mRoot.findViewById(R.id.stories_playing_owner);
    // Shows the tour as off when not narrating, otherwise as loading or ready.
    final String state = mRoot.getContext().getString(!mService.isNarrating() ? R.string.stories_tour_off
        : mService.isLoading() ? R.string.stories_loading : R.string.stories_ready);
    // While a shown story plays, the place is named. Otherwise the title goes on its own line
    // above the state, or only the state shows when no story is shown.
    owner.setText(playing && shown != null
                      ? mRoot.getContext().getString(R.string.stories_playing_place, shown.mTitle)
                      : (shown == null ? "" : shown.mTitle + "\n") + state);

    final TextView pause = mRoot.findViewById(R.id.stories_pause);
    pause.setText(playing && !mService.isPaused() ? R.string.stories_pause : R.string.stories_continue);
    // Always alive while there is something to pause or continue.
    action(R.id.stories_pause, playing || player != null, () -> {
      // Pauses or continues only the sound bound here. If nothing plays, it starts the bound
      // player instead.
      if (sameSound(player))
        mService.setPaused(!mService.isPaused());
      else if (!mService.isPlaying() && player != null)
        mService.playPlayer(player);
    });
    action(R.id.stories_next_fragment, player != null && player.mCanMoveNext, () -> {
      if (player != null)
        mService.movePlayer(player, false, true);
    });
    action(R.id.stories_skip_place, playing, () -> {
      if (sameSound(player))
        mService.skipStory();
    });
  }

  // The button acts on the sound shown on the screen when it was bound,
  // not an earlier one sharing only the story name.
  public final boolean sameSound(StoryPlayerState shown)
  {
    // All four cursor fields must match. A new playback token or another fragment of the same
    // story counts as a different sound.
    final StoryPlayerState current = mService.getEngine().player();
    return mService.isPlaying() && shown != null && current != null
           && current.mCursor.mPlaybackToken == shown.mCursor.mPlaybackToken
           && current.mCursor.mIndex == shown.mCursor.mIndex
           && current.mCursor.mStoryKey.equals(shown.mCursor.mStoryKey)
           && current.mCursor.mGeneratedAt.equals(shown.mCursor.mGeneratedAt);
  }
}
