package app.quadetix.stories;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;

import app.quadetix.R;

import com.google.android.material.color.MaterialColors;

/**
 * Button that turns the story narration on and off.
 *
 * It listens to the service to show the current state.
 */
public final class StoryTourButton implements StoryService.Listener
{
  public final View mButton;
  public final StoryService mService;

  /** The original tint of the button, restored when the narration is off. */
  @Nullable
  public final ColorStateList mOffTint;

  public boolean mAttached;

  public StoryTourButton(@NonNull View button, @NonNull StoryService service)
  {
    mButton = button;
    mService = service;
    // Captured once, before any tint is set here; null for views that are not an ImageView.
    mOffTint = button instanceof ImageView ? ImageViewCompat.getImageTintList((ImageView) button) : null;
    // Only toggles the setting; the look follows through onStoriesChanged().
    button.setOnClickListener(v -> mService.setNarrating(!mService.isNarrating()));
  }

  /** Listens to the service until {@link #detach()}. */
  public void attach()
  {
    // Guards against adding the listener twice.
    if (mAttached) return;

    mAttached = true;
    mService.addListener(this);
    // Shows the current state at once instead of waiting for the first change.
    onStoriesChanged();
  }

  public void detach()
  {
    mAttached = false;
    mService.removeListener(this);
  }

  @Override
  public void onStoriesChanged()
  {
    final boolean on = mService.isNarrating();
    mButton.setActivated(on);
    mButton.setContentDescription(mButton.getContext().getString(
        on ? R.string.stories_tour_on : R.string.stories_tour_off));
    if (mButton instanceof ImageView)
      // Tinted with the primary color when on, the original tint otherwise.
      ImageViewCompat.setImageTintList((ImageView) mButton, on
          ? ColorStateList.valueOf(MaterialColors.getColor(mButton, androidx.appcompat.R.attr.colorPrimary))
          : mOffTint);
  }
}
