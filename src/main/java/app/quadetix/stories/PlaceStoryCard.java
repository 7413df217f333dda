/*
 * Renders a place page's story card from the StoryService and re-renders it on every service
 * change once attach has registered it. Each pass draws three parts from the selected player: the
 * listen button with its reason line, a row of place levels, and the story's paragraphs. Whether
 * the selected story is the one sounding right now decides several things: pause or continue
 * controls, which paragraph is bold, and whether paragraphs take clicks. Level views and paragraph
 * views are kept between passes and are rebuilt only when the level names or the story identity
 * change.
 */
package app.quadetix.stories;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.TextViewCompat;

import app.quadetix.R;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryPlace;
import app.quadetix.sdk.stories.StorySelectedPlayer;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlaceStoryCard implements StoryService.Listener
{
  public final StoryService mService;
  public final Context mContext;
  public final View mCard;
  public final MaterialButton mListen;
  public final TextView mReason;
  public final View mSubscribe;
  public final View mLevelsScroll;
  public final ViewGroup mLevels;
  public final View mText;
  public final ViewGroup mParagraphs;
  /**
   * Holds only the clickable level views, index-aligned with player.mPlaces; the separators exist
   * only inside mLevels.
   */
  public final List<TextView> mLevelViews = new ArrayList<>();
  /**
   * Names the level row was last built from; null until the first build, so the first showLevels
   * always builds.
   */
  public String[] mLevelNames;
  /**
   * Spinner icon for the preparing state, created on first use and reused afterwards.
   */
  public IndeterminateDrawable mPreparing;
  public boolean mAttached;
  /**
   * Key and generation time, joined by a newline, of the story whose paragraphs are shown; null
   * when none are shown.
   */
  public String mParagraphsOf;

  public PlaceStoryCard(@NonNull View root, @NonNull StoryService service, @NonNull Runnable onSubscribe)
  {
    mService = service;
    mContext = root.getContext();
    mCard = root.findViewById(R.id.pp__story_card);
    mListen = root.findViewById(R.id.stories_listen);
    mReason = root.findViewById(R.id.stories_card_reason);
    mSubscribe = root.findViewById(R.id.stories_card_subscribe);
    mLevelsScroll = root.findViewById(R.id.stories_levels_scroll);
    mLevels = root.findViewById(R.id.stories_levels);
    mText = root.findViewById(R.id.pp__story_text);
    mParagraphs = root.findViewById(R.id.stories_card_paragraphs);
    mSubscribe.setOnClickListener(v -> onSubscribe.run());
  }

  public void attach()
  {
    // A repeated attach returns here, so the listener is never added twice.
    if (mAttached)
      return;
    mAttached = true;
    mService.addListener(this);
    // Renders at once instead of waiting for the next service change.
    onStoriesChanged();
  }

  public void detach()
  {
    // Removes the listener even if attach never ran, and clears the flag so a later attach
    // registers again.
    mService.removeListener(this);
    mAttached = false;
  }

  @Override
  public void onStoriesChanged()
  {
    // Without a selected preview both the card and the text are hidden, and the cached level and
    // paragraph views are left untouched.
    if (!mService.hasSelectedPreview())
    {
      mCard.setVisibility(View.GONE);
      mText.setVisibility(View.GONE);
      return;
    }
    mCard.setVisibility(View.VISIBLE);
    StorySelectedPlayer player = mService.selectedPlayer();
    boolean sounding = player != null && sounds(player);
    showListen(player, sounding);
    showLevels(player);
    showText(player, sounding);
  }

  public boolean sounds(@NonNull StorySelectedPlayer player)
  {
    ShownStory shown = mService.getEngine().shown();
    // True only while the service plays and the engine's shown story has both the same key and the
    // same generation time as the player's story. A regenerated story under the same key therefore
    // does not count as sounding.
    return mService.isPlaying() && player.mStory != null && shown != null &&
           shown.mKey.equals(player.mStory.mKey) && shown.mGeneratedAt.equals(player.mStory.mGeneratedAt);
  }

  public void showListen(@Nullable StorySelectedPlayer player, boolean sounds)
  {
    // Running out of time matters only when nothing sounds, so a playing story keeps its controls;
    // otherwise only the subscribe view and the reset-time reason are shown.
    boolean stopped = !sounds && mService.isOutOfTime();
    mListen.setVisibility(stopped ? View.GONE : View.VISIBLE);
    mSubscribe.setVisibility(stopped ? View.VISIBLE : View.GONE);
    if (stopped)
    {
      showReason(StoryScreen.resetTimeText(mContext, mService));
      return;
    }
    String reason = null;
    // The branch order sets precedence: sounding first, then no player, then loading, and only
    // then the status of the place at the current depth.
    if (sounds)
    {
      boolean paused = mService.isPaused();
      int text = paused ? R.string.stories_continue : R.string.stories_pause;
      int icon = paused ? R.drawable.ic_story_play : R.drawable.ic_story_pause;
      // The lambda captures the paused state at render time; the toggle leads to a service change,
      // and the next pass binds a fresh lambda.
      listen(text, icon, () -> mService.setPaused(!paused));
    }
    else if (player == null)
    {
      listen(R.string.stories_no_story, 0, null);
      reason = mService.getSelectedProblem();
    }
    else if (mService.isSelectedLoading())
    {
      listen(R.string.stories_preparing, 0, null);
      // listen passed 0 as the icon, so the spinner is set afterwards to replace it.
      mListen.setIcon(preparing());
    }
    else
    {
      StoryPlace place = player.mPlaces[player.mDepth];
      String problem = mService.getSelectedFailure();
      if (place.mStatus == StoryPlace.Status.EMPTY)
        listen(R.string.stories_no_story, 0, null);
      else if (player.mStory == null && mService.isOffline())
        listen(R.string.stories_no_connection, 0, null);
      else if (problem == null && place.mStatus != StoryPlace.Status.FAILED &&
               place.mStatus != StoryPlace.Status.NOT_KEPT)
        listen(R.string.stories_play, R.drawable.ic_story_play, () -> mService.playSelected(player));
      else
      {
        listen(R.string.stories_load_failed, 0, () -> mService.playSelected(player));
        // The service failure wins over the place's own error text; with no failure and an empty
        // mError the reason is null and the line is hidden.
        reason = problem != null ? problem : (!place.mError.isEmpty() ? place.mError : null);
      }
    }
    showReason(reason);
  }

  public void listen(int text, int icon, @Nullable Runnable action)
  {
    mListen.setText(text);
    mListen.setIconResource(icon);
    // A null action disables the button and drops its click listener, so state-only labels cannot
    // be tapped.
    mListen.setEnabled(action != null);
    mListen.setOnClickListener(action == null ? null : (view) -> action.run());
  }

  public IndeterminateDrawable preparing()
  {
    if (mPreparing == null)
    {
      mPreparing = IndeterminateDrawable.createCircularDrawable(
          mContext, new CircularProgressIndicatorSpec(mContext, null, 0,
                                                      com.google.android.material.R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall));
    }
    return mPreparing;
  }

  public void showReason(@Nullable String reason)
  {
    mReason.setText(reason);
    // Both null and empty text hide the reason line.
    mReason.setVisibility(reason == null || reason.isEmpty() ? View.GONE : View.VISIBLE);
  }

  public void showLevels(@Nullable StorySelectedPlayer player)
  {
    if (player == null || player.mPlaces.length == 0)
    {
      mLevelsScroll.setVisibility(View.GONE);
      return;
    }
    mLevelsScroll.setVisibility(View.VISIBLE);
    String[] names = new String[player.mPlaces.length];
    for (int i = 0; i < names.length; i++)
      names[i] = player.mPlaces[i].mName;
    // Arrays.equals against a null mLevelNames is false, so the first call builds. Unchanged names
    // keep the existing views, and only their state and listeners are refreshed below.
    if (!Arrays.equals(names, mLevelNames))
      buildLevels(names);
    for (int i = 0; i < names.length; i++)
    {
      StoryPlace place = player.mPlaces[i];
      TextView level = mLevelViews.get(i);
      boolean selected = i == player.mDepth;
      level.setSelected(selected);
      level.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
      // The selected level uses colorPrimary. Other levels use primary text when the place has a
      // story and secondary text otherwise.
      level.setTextColor(MaterialColors.getColor(level, selected ? androidx.appcompat.R.attr.colorPrimary :
                                                                   (place.mHasStory ? android.R.attr.textColorPrimary
                                                                                    : android.R.attr.textColorSecondary)));
      // An effectively final copy of i for the lambda.
      int index = i;
      level.setOnClickListener((view) -> mService.chooseSelectedLevel(player, index));
      // EMPTY places cannot be chosen.
      level.setEnabled(place.mStatus != StoryPlace.Status.EMPTY);
    }
  }

  public void buildLevels(@NonNull String[] names)
  {
    mLevelNames = names;
    // The container and the list are cleared together so that mLevelViews stays index-aligned with
    // names.
    mLevels.removeAllViews();
    mLevelViews.clear();
    for (int i = 0; i < names.length; i++)
    {
      // A separator goes before every level but the first; three names give five children, three
      // of them in mLevelViews.
      if (i > 0)
      {
        TextView separator = text("›");
        // The arrow is decorative, so screen readers skip it.
        separator.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        separator.setTextColor(MaterialColors.getColor(separator, android.R.attr.textColorSecondary));
        mLevels.addView(separator);
      }
      TextView level = text(names[i]);
      TypedValue ripple = new TypedValue();
      // Resolves the theme's selectable background to give each level touch feedback.
      mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
      level.setBackgroundResource(ripple.resourceId);
      level.setFocusable(true);
      mLevels.addView(level);
      mLevelViews.add(level);
    }
  }

  public TextView text(@NonNull String value)
  {
    TextView view = new TextView(mContext);
    view.setText(value);
    view.setSingleLine(true);
    view.setGravity(android.view.Gravity.CENTER_VERTICAL);
    // A 48 dp minimum height keeps each level a full-size touch target.
    view.setMinHeight(dp(48));
    view.setPadding(dp(8), 0, dp(8), 0);
    TextViewCompat.setTextAppearance(view, com.google.android.material.R.style.TextAppearance_Material3_BodyMedium);
    return view;
  }

  public int dp(int value)
  {
    // Scales by screen density and rounds; for example, 48 at density 2.75 gives 132 px.
    return Math.round(value * mContext.getResources().getDisplayMetrics().density);
  }

  public void showText(@Nullable StorySelectedPlayer player, boolean sounds)
  {
    ShownStory story = player == null ? null : player.mStory;
    // With no story or no segments, the text is hidden, the paragraphs removed and the key reset,
    // so the next story always rebuilds.
    if (story == null || story.mSegments.length == 0)
    {
      mText.setVisibility(View.GONE);
      mParagraphs.removeAllViews();
      mParagraphsOf = null;
      return;
    }
    mText.setVisibility(View.VISIBLE);
    String key = story.mKey + "\n" + story.mGeneratedAt;
    // A changed child count also forces a rebuild, even under the same key.
    if (!key.equals(mParagraphsOf) || mParagraphs.getChildCount() != story.mSegments.length)
    {
      mParagraphsOf = key;
      mParagraphs.removeAllViews();
      for (String segment : story.mSegments)
      {
        TextView paragraph = new TextView(mContext);
        paragraph.setText(segment);
        TextViewCompat.setTextAppearance(paragraph, R.style.MwmTextAppearance_PlacePage);
        paragraph.setPadding(0, dp(4), 0, dp(4));
        mParagraphs.addView(paragraph);
      }
    }
    ShownStory shown = mService.getEngine().shown();
    // -1 when not sounding, so no paragraph is made bold.
    int speaking = sounds && shown != null ? shown.mSpeakingSegment : -1;
    for (int i = 0; i < mParagraphs.getChildCount(); i++)
    {
      TextView paragraph = (TextView)mParagraphs.getChildAt(i);
      paragraph.setTypeface(null, i == speaking ? Typeface.BOLD : Typeface.NORMAL);
      int index = i;
      // Paragraphs take clicks only while the story sounds; a click plays from that segment.
      paragraph.setOnClickListener(sounds ? (view) -> mService.playSelectedFragment(player, index) : null);
      paragraph.setClickable(sounds);
    }
  }
}
