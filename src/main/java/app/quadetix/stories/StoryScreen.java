/*
 * Binds a stories panel to a StoryService: the constructor looks up its views and wires clicks,
 * switches and speed chips to service calls, attach registers the screen as a listener and
 * refreshes, and detach undoes that. Each service change arrives through onStoriesChanged and runs
 * refresh, which reads either the engine's state or a selected place's preview and writes it into
 * the place hierarchy, tour switch, allowance, download offer, story text, problem and hint. While
 * the developer panel is open, refresh also rebuilds the untold-places list and the kept summary.
 * The fold states survive through saveState and the Bundle passed to the constructor.
 */
package app.quadetix.stories;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.widget.NestedScrollView;
import androidx.core.widget.TextViewCompat;

import app.quadetix.R;
import app.quadetix.sdk.stories.ShownStory;
import app.quadetix.sdk.stories.StoryAllowance;
import app.quadetix.sdk.stories.StoryEngine;
import app.quadetix.sdk.stories.StoryPlace;
import app.quadetix.sdk.stories.StoryPlayerState;
import app.quadetix.sdk.stories.StoryRoutePreparation;
import app.quadetix.sdk.stories.StorySelectedPlayer;
import app.quadetix.util.ThemeUtils;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The stories interface: tour switch, allowance, route download, current story and diagnostics. */
public final class StoryScreen implements StoryService.Listener
{
  /**
   * The source of all displayed state and the target of every user action; the screen is
   * registered as its listener only between attach and detach.
   */
  @NonNull
  public final StoryService mService;
  /**
   * When null, the subscribe view gets no click listener and showAllowance never makes it visible.
   */
  @Nullable
  public final Runnable mOpenSubscription;
  /**
   * Shows the developer header even before it is unlocked, and lets a restored Bundle reopen the
   * developer panel.
   */
  public final boolean mDebug;
  @NonNull
  public final Context mContext;

  @NonNull
  public final CompoundButton mTour;
  @NonNull
  public final TextView mAllowance;
  @NonNull
  public final View mSubscribe;
  @NonNull
  public final TextView mProblem;
  @NonNull
  public final View mCollection;
  @NonNull
  public final View mLoading;
  @NonNull
  public final View mDownload;
  @NonNull
  public final View mDownloadButton;
  @NonNull
  public final View mDownloadActivity;
  @NonNull
  public final View mDownloadCancel;
  @NonNull
  public final TextView mDownloadStatus;
  @NonNull
  public final TextView mDownloadCoverage;
  @NonNull
  public final NestedScrollView mScroll;
  @NonNull
  public final TextView mHint;
  @NonNull
  public final View mNow;
  /**
   * Installed on the scroll view only while attached; it returns false so the scroll view still
   * receives and handles every touch.
   */
  @NonNull
  public final View.OnTouchListener mTouchListener;
  @NonNull
  public final TextView mMore;
  @NonNull
  public final ViewGroup mMorePlaces;
  @NonNull
  public final TextView mStoryTitle;
  @NonNull
  public final TextView mStoryText;
  @NonNull
  public final TextView mFragmentPosition;
  @NonNull
  public final View mReport;
  @NonNull
  public final TextView mKept;
  @NonNull
  public final TextView mDeveloper;
  @NonNull
  public final View mDeveloperContent;
  @NonNull
  public final CompoundButton mEmulation;
  /**
   * Holds one chip per SPEEDS_KMH entry, added in the same order, so showDeveloper can treat child
   * i as the chip for SPEEDS_KMH[i].
   */
  @NonNull
  public final ChipGroup mSpeeds;

  /** Playback buttons; absent from layouts that don't include them. */
  @Nullable
  public final StoryControls mControls;
  @NonNull
  public final ViewGroup mHierarchy;
  @NonNull
  public final TextView mSelectedOwner;

  /**
   * Makes attach and detach safe to call twice, and stops a posted scroll from running after
   * detach.
   */
  public boolean mAttached;
  /** Set while the screen applies service state, so the switch listeners don't echo it back. */
  public boolean mRefreshing;
  /**
   * True from a touch down until its up or cancel; refresh then leaves the scroll position alone.
   */
  public boolean mUserDragging;
  public boolean mMoreUnfolded;
  public boolean mDeveloperUnfolded;
  /** Set by a long press on the title; shows the diagnostics for the lifetime of this screen. */
  public boolean mDiagnosticsUnlocked;
  /** The segment the text was last scrolled to. */
  @Nullable
  public String mScrolledTo;
  /**
   * The kept summary is recomputed at most once per {@link #KEPT_SUMMARY_TTL_MS} while online,
   * not on every refresh.
   */
  public long mKeptSummaryAtMs = Long.MIN_VALUE;

  /**
   * While online, showKept keeps its previous text if the last recompute was less than this many
   * milliseconds ago.
   */
  private static final long KEPT_SUMMARY_TTL_MS = 5_000;

  /**
   * Read each time accessibility info is built, so the announced action follows the current fold
   * state rather than the state at registration.
   */
  public interface Unfolded { boolean get(); }

  /**
   * Each value becomes one checkable chip, labelled by stories_speed_kmh and sent to
   * setEmulationSpeedKmh when checked.
   */
  public static final int[] SPEEDS_KMH = { 30, 60, 90, 120 };

  /**
   * Every non-null view field must exist in the given view; only stories_controls may be missing,
   * which leaves mControls null.
   */
  public StoryScreen(@NonNull View view, @NonNull StoryService service, @Nullable Bundle savedInstanceState,
                     @Nullable Runnable openSubscription, boolean debug)
  {
    mDebug = debug;
    mService = service;
    mOpenSubscription = openSubscription;
    mContext = view.getContext();

    mTour = view.findViewById(R.id.stories_tour);
    mAllowance = view.findViewById(R.id.stories_allowance);
    mSubscribe = view.findViewById(R.id.stories_subscribe);
    mProblem = view.findViewById(R.id.stories_problem);
    mCollection = view.findViewById(R.id.stories_route_collection);
    mLoading = view.findViewById(R.id.stories_loading_activity);
    mDownload = view.findViewById(R.id.stories_download);
    mDownloadButton = view.findViewById(R.id.stories_download_route);
    mDownloadActivity = view.findViewById(R.id.stories_download_activity);
    mDownloadCancel = view.findViewById(R.id.stories_download_cancel);
    mDownloadStatus = view.findViewById(R.id.stories_download_status);
    mDownloadCoverage = view.findViewById(R.id.stories_download_coverage);
    mDownloadButton.setOnClickListener(v -> mService.prepareRoute());
    mDownloadCancel.setOnClickListener(v -> mService.cancelPreparation());
    mScroll = view.findViewById(R.id.stories_scroll);
    mHint = view.findViewById(R.id.stories_hint);
    mNow = view.findViewById(R.id.stories_now_content);
    // A long press on the title unlocks and unfolds the developer panel.
    view.findViewById(R.id.stories_title).setOnLongClickListener(v -> {
      mDiagnosticsUnlocked = true;
      mDeveloperUnfolded = true;
      refresh();
      return true;
    });
    // While the reader drags the text, refreshing must not scroll it. Letting go hands scrolling back.
    mTouchListener = (v, event) -> {
      // DOWN and MOVE set the flag, while UP and CANCEL clear it, so scrolling resumes as soon as
      // the reader lets go.
      mUserDragging = event.getActionMasked() != MotionEvent.ACTION_UP
          && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
      return false;
    };
    mMore = view.findViewById(R.id.stories_more);
    mMorePlaces = view.findViewById(R.id.stories_more_places);
    mStoryTitle = view.findViewById(R.id.stories_story_title);
    mFragmentPosition = view.findViewById(R.id.stories_fragment_position);
    mReport = view.findViewById(R.id.stories_report);
    mReport.setOnClickListener(this::openReport);
    mStoryText = view.findViewById(R.id.stories_story_text);
    mKept = view.findViewById(R.id.stories_kept);
    mDeveloper = view.findViewById(R.id.stories_developer);
    mDeveloperContent = view.findViewById(R.id.stories_developer_content);
    mEmulation = view.findViewById(R.id.stories_emulation);
    mSpeeds = view.findViewById(R.id.stories_speed);

    if (savedInstanceState != null)
    {
      // These keys must match the ones written in saveState; a missing key reads as false.
      mMoreUnfolded = savedInstanceState.getBoolean("StoriesMoreUnfolded");
      // Only a debug build restores the developer panel unfolded.
      mDeveloperUnfolded = debug && savedInstanceState.getBoolean("StoriesDeveloperUnfolded");
    }

    // Setting a checked state fires the listener, which would loop straight back into the service.
    mTour.setOnCheckedChangeListener((b, checked) -> {
      // The comparison with the service state also skips a call when the switch already agrees,
      // for example after the service itself changed it.
      if (!mRefreshing && checked != mService.isNarrating())
        mService.setNarrating(checked);
    });

    final View controls = view.findViewById(R.id.stories_controls);
    // StoryControls is attached and detached together with this screen.
    mControls = controls == null ? null : new StoryControls(controls, service);
    mHierarchy = view.findViewById(R.id.stories_hierarchy);
    mSelectedOwner = view.findViewById(R.id.stories_selected_owner);

    if (mOpenSubscription != null)
      mSubscribe.setOnClickListener(v -> mOpenSubscription.run());
    mMore.setOnClickListener(v -> {
      mMoreUnfolded = !mMoreUnfolded;
      refresh();
    });
    // The click listener is set first, so an expand or collapse action from accessibility runs the
    // same toggle and refresh as a tap.
    folding(mMore, () -> mMoreUnfolded);
    mDeveloper.setOnClickListener(v -> {
      mDeveloperUnfolded = !mDeveloperUnfolded;
      refresh();
    });
    folding(mDeveloper, () -> mDeveloperUnfolded);

    mEmulation.setOnCheckedChangeListener((b, checked) -> {
      if (!mRefreshing && checked != mService.isEmulating())
        mService.setEmulating(checked);
    });
    for (int kmh : SPEEDS_KMH)
    {
      final Chip chip = new Chip(mContext);
      chip.setId(View.generateViewId());
      chip.setText(mContext.getString(R.string.stories_speed_kmh, kmh));
      chip.setCheckable(true);
      // Unchecking a chip also fires this listener, so only checked events set a speed; kmh is the
      // loop value captured for this chip.
      chip.setOnCheckedChangeListener((b, checked) -> {
        if (!mRefreshing && checked)
          mService.setEmulationSpeedKmh(kmh);
      });
      mSpeeds.addView(chip);
    }
  }

  /** Announces the expand or collapse action of a folding header and performs it as a click. */
  public static void folding(@NonNull View view, @NonNull Unfolded unfolded)
  {
    ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat()
    {
      @Override
      public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfoCompat info)
      {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.addAction(unfolded.get()
            ? AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE
            : AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND);
      }

      @Override
      public boolean performAccessibilityAction(@NonNull View host, int action, @Nullable Bundle args)
      {
        // Both actions go to performClick, which runs the header's own click listener, so the fold
        // state is changed in one place.
        if (action == AccessibilityNodeInfoCompat.ACTION_COLLAPSE
            || action == AccessibilityNodeInfoCompat.ACTION_EXPAND)
        {
          return host.performClick();
        }
        return super.performAccessibilityAction(host, action, args);
      }
    });
  }

  /**
   * Registers for service changes and redraws at once, because changes made while detached were
   * not delivered.
   */
  public void attach()
  {
    if (mAttached)
      return;
    mAttached = true;
    mScroll.setOnTouchListener(mTouchListener);
    mService.addListener(this);
    if (mControls != null)
      mControls.attach();
    // Recompute the kept summary on this refresh.
    mKeptSummaryAtMs = Long.MIN_VALUE;
    refresh();
  }

  /**
   * Clears mUserDragging because, once the touch listener is removed, the matching up event would
   * never reach it.
   */
  public void detach()
  {
    if (!mAttached)
      return;
    mAttached = false;
    mScroll.setOnTouchListener(null);
    mUserDragging = false;
    mService.removeListener(this);
    if (mControls != null)
      mControls.detach();
  }

  public void saveState(@NonNull Bundle outState)
  {
    // Writes the keys the constructor reads back when the screen is recreated.
    outState.putBoolean("StoriesMoreUnfolded", mMoreUnfolded);
    outState.putBoolean("StoriesDeveloperUnfolded", mDeveloperUnfolded);
  }

  @Override
  public void onStoriesChanged()
  {
    refresh();
  }

  /**
   * Reads the selection once at the top, so every view in one pass shows the same story, places
   * and player.
   */
  private void refresh()
  {
    final StoryEngine engine = mService.getEngine();
    final StorySelectedPlayer selectedPlayer = mService.selectedPlayer();
    // A selected place's preview replaces the engine's story and places.
    final boolean selectedPreview = mService.hasSelectedPreview();
    // With a preview active but no selected player, story is null and places is empty, so the
    // panel shows nothing from the engine.
    final ShownStory story = selectedPreview
        ? (selectedPlayer != null ? selectedPlayer.mStory : null)
        : engine.shown();
    final StoryPlace[] places = selectedPreview
        ? (selectedPlayer != null ? selectedPlayer.mPlaces : new StoryPlace[0])
        : engine.places();
    // Raised before any switch or chip is set and cleared in finally, so a throw (for example from
    // stateOf) cannot leave the listeners muted.
    mRefreshing = true;
    try
    {
    // The owner label names the place at the player's depth in its own place list, e.g. depth 1
    // gives mPlaces[1].mName.
    setText(mSelectedOwner, selectedPlayer == null ? null
        : mContext.getString(R.string.stories_selected_place, selectedPlayer.mPlaces[selectedPlayer.mDepth].mName));
    mHierarchy.removeAllViews();
    // Outermost place first, each nested one indented further; the selected or shown place is bold.
    for (int i = places.length - 1; i >= 0; i--)
    {
      final TextView row = new TextView(mContext);
      row.setText(mContext.getString(R.string.stories_place_diagnostic, places[i].mName, stateOf(places[i])));
      // With a selected player the row at its depth is marked; otherwise whichever places report
      // mIsShown are marked.
      final boolean selected = selectedPlayer != null ? i == selectedPlayer.mDepth : places[i].mIsShown;
      row.setSelected(selected);
      TextViewCompat.setTextAppearance(row, com.google.android.material.R.style.TextAppearance_Material3_BodyLarge);
      if (selected)
      {
        final SpannableStringBuilder text = new SpannableStringBuilder(row.getText());
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        row.setText(text);
      }
      row.setPaddingRelative((places.length - 1 - i) * mContext.getResources().getDimensionPixelSize(R.dimen.margin_half), 0, 0, 0);
      mHierarchy.addView(row);
    }

    final boolean narrating = mService.isNarrating();
    mTour.setChecked(narrating);
    // Passing null when the tour is off clears the allowance text, while the subscribe view is
    // still re-evaluated.
    showAllowance(narrating ? mService.getAllowance() : null);

    mCollection.setVisibility(narrating && mService.isCollectingRoute() ? View.VISIBLE : View.GONE);
    // A selected preview reports its own loading.
    final boolean loading = selectedPreview ? mService.isSelectedLoading()
        : narrating && !mService.isCollectingRoute() && mService.isLoading();
    mLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
    showDownload();

    final StoryPlayerState player = selectedPreview
        ? (selectedPlayer != null ? selectedPlayer.mPlayer : null)
        : engine.player();
    // The player's cursor index wins only when its key and generation time match the shown story;
    // otherwise the story's speaking segment is used, and -1 means no story.
    final int activeFragment = story != null && player != null
        && player.mCursor.mStoryKey.equals(story.mKey)
        && player.mCursor.mGeneratedAt.equals(story.mGeneratedAt)
        ? player.mCursor.mIndex : (story != null ? story.mSpeakingSegment : -1);
    showStory(story, activeFragment);

    // allTried is true only for a non-empty list whose places are all EMPTY; one QUEUED place
    // among two EMPTY ones makes it false.
    boolean allTried = places.length > 0;
    boolean attentionNeeded = false;
    for (StoryPlace p : places)
    {
      allTried &= p.mStatus == StoryPlace.Status.EMPTY;
      attentionNeeded |= p.mStatus == StoryPlace.Status.FAILED || p.mStatus == StoryPlace.Status.NOT_KEPT;
    }

    String problem = selectedPreview ? mService.getSelectedProblem() : mService.getProblem();
    // A generic unavailable message replaces silence when nothing is shown, no problem was
    // reported and a place failed or was not kept.
    if ((narrating || selectedPreview) && problem == null && story == null && attentionNeeded)
      problem = mContext.getString(R.string.stories_unavailable);
    setText(mProblem, problem);

    // The nothing-here hint outranks the enable-tour hint; with the tour off and nothing loading,
    // the enable hint appears instead.
    final boolean nothingHere = (selectedPreview || mService.canNarrateCurrentFocus())
        && story == null && problem == null && !loading && allTried;
    setText(mHint, nothingHere ? mContext.getString(R.string.stories_nothing_here)
                               : (!narrating && !loading ? mContext.getString(R.string.stories_tour_enable_hint)
                                                         : null));

    // The diagnostic lists are only rebuilt while the developer panel is shown.
    showDeveloper();
    // showDeveloper has just set this visibility, so the check sees the current fold state.
    if (mDeveloperContent.getVisibility() == View.VISIBLE)
    {
      showPlaces(places);
      showKept();
    }
    }
    finally
    {
      mRefreshing = false;
    }
  }

  /** Offers to download the stories along the followed navigation route. */
  public void showDownload()
  {
    final boolean visible = mService.isNarrating()
        && mService.isFollowingNavigationRoute()
        && !mService.isCollectingRoute()
        && mService.getEngine().routeId() != 0;
    mDownload.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (!visible)
      return;

    final StoryRoutePreparation prep = mService.getPreparation();
    final boolean preparing = mService.isPreparing();
    final boolean downloaded = mService.isRouteDownloaded(prep);
    final boolean fullCoverage = prep != null && prep.mFullCoverage;
    // The button is offered only for full coverage that is neither downloaded nor being prepared.
    mDownloadButton.setVisibility(!preparing && !downloaded && fullCoverage ? View.VISIBLE : View.GONE);
    mDownloadActivity.setVisibility(preparing ? View.VISIBLE : View.GONE);
    mDownloadCancel.setVisibility(preparing ? View.VISIBLE : View.GONE);
    // Progress reads prepared out of total places, with 0 of 0 when no preparation object exists
    // yet.
    setText(mDownloadStatus, preparing
        ? mContext.getString(R.string.stories_download_progress,
                             prep == null ? 0 : prep.mPrepared, prep == null ? 0 : prep.mPlaces)
        : (downloaded ? mContext.getString(R.string.stories_download_done) : null));
    // Partial coverage shows whole metres, truncated, so 1234.8 becomes 1234; zero or no
    // preparation shows the unknown-coverage text.
    setText(mDownloadCoverage, fullCoverage ? null :
        (prep != null && prep.mCoveredDistanceM > 0
            ? mContext.getString(R.string.stories_download_partial, (int)prep.mCoveredDistanceM)
            : mContext.getString(R.string.stories_download_coverage_unknown)));
  }

  public void showAllowance(@Nullable StoryAllowance allowance)
  {
    // Subscribe needs narration, spent time and a subscription action all at once.
    final boolean exhausted = mService.isOutOfTime();
    mSubscribe.setVisibility(mService.isNarrating() && exhausted && mOpenSubscription != null
        ? View.VISIBLE : View.GONE);
    if (allowance == null || !allowance.mLimited)
    {
      setText(mAllowance, null);
      return;
    }
    if (exhausted)
    {
      setText(mAllowance, resetTimeText(mContext, mService));
      return;
    }

    // Minutes are truncated, so 179 seconds left shows as 2.
    setText(mAllowance, mContext.getString(R.string.stories_allowance_left,
        (int)(allowance.secondsLeft() / 60.0)));
  }

  public static String resetTimeText(@NonNull Context context, @NonNull StoryService service)
  {
    // Uses the first configured locale and the device's 12 or 24 hour setting, so 13:05 prints as
    // 13:05 or 1:05 PM.
    final Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    final String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
    final String time = service.getFreeAgainAt().format(DateTimeFormatter.ofPattern(pattern, locale));
    return context.getString(R.string.stories_time_spent) + " "
        + context.getString(R.string.stories_free_again_at, time);
  }

  /**
   * Lists every place without a story in their given order, and sets the header's count, arrow and
   * visibility.
   */
  public void showPlaces(@NonNull StoryPlace[] places)
  {
    // Places that have no story.
    final List<StoryPlace> untold = new ArrayList<>();
    for (StoryPlace place : places)
      if (!place.mHasStory)
        untold.add(place);

    mMorePlaces.removeAllViews();
    for (StoryPlace place : untold)
    {
      final TextView row = new TextView(mContext);
      row.setText(mContext.getString(R.string.stories_place_diagnostic, place.mName, stateOf(place)));
      mMorePlaces.addView(row);
    }

    // The header hides when every place has a story, and the list stays hidden then even if
    // unfolded.
    mMore.setVisibility(untold.isEmpty() ? View.GONE : View.VISIBLE);
    mMore.setText(mContext.getString(R.string.stories_more_without_story, untold.size()));
    mMore.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
        mMoreUnfolded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more, 0);
    mMorePlaces.setVisibility(mMoreUnfolded && !untold.isEmpty() ? View.VISIBLE : View.GONE);
  }

  /**
   * A status without a case here throws, so adding a StoryPlace status needs a matching string.
   */
  @NonNull
  public String stateOf(@NonNull StoryPlace place)
  {
    switch (place.mStatus)
    {
      case ASKING -> { return mContext.getString(R.string.stories_state_asking); }
      case QUEUED -> { return mContext.getString(R.string.stories_state_queued); }
      case RUNNING -> { return mContext.getString(R.string.stories_state_running); }
      case READY -> { return mContext.getString(R.string.stories_state_told, place.mTold, place.mSegmentCount); }
      case EMPTY -> { return mContext.getString(R.string.stories_state_empty); }
      case FAILED -> { return mContext.getString(R.string.stories_state_failed, place.mError); }
      case NOT_KEPT -> { return mContext.getString(R.string.stories_not_kept); }
      default -> { throw new RuntimeException(); }
    }
  }

  /**
   * Chooses the story exactly as refresh does, so the report matches what is on screen.
   */
  public void openReport(@NonNull View anchor)
  {
    // Reports the story currently shown, if any.
    final StorySelectedPlayer selectedPlayer = mService.selectedPlayer();
    final ShownStory story = mService.hasSelectedPreview()
        ? (selectedPlayer != null ? selectedPlayer.mStory : null)
        : mService.getEngine().shown();
    if (story != null)
      StoryComplaints.open(anchor, mService, story);
  }

  public void showStory(@Nullable ShownStory story, int activeSegment)
  {
    // The position is 1-based: segment 0 of 3 shows as 1 and 3; an index outside the segments
    // hides the label.
    setText(mFragmentPosition, story == null || activeSegment < 0 || activeSegment >= story.mSegments.length
        ? null : mContext.getString(R.string.stories_fragment_position, activeSegment + 1, story.mSegments.length));

    mNow.setVisibility(story == null ? View.GONE : View.VISIBLE);
    // Only a story with a key can be reported.
    mReport.setVisibility(story != null && story.mKey != null ? View.VISIBLE : View.GONE);
    if (story == null)
    {
      setText(mStoryTitle, null);
      setText(mStoryText, null);
      // Forgetting the scrolled segment lets the same segment scroll again once a story reappears.
      mScrolledTo = null;
      return;
    }

    setText(mStoryTitle, story.mTitle);
    final SpannableStringBuilder text = new SpannableStringBuilder();
    int activeStart = -1;
    for (int i = 0; i < story.mSegments.length; i++)
    {
      // Segments are joined by a blank line, so with segments of 10 and 5 characters the second
      // starts at offset 12.
      if (i > 0)
        text.append("\n\n");
      final int start = text.length();
      text.append(story.mSegments[i]);
      if (i == activeSegment)
      {
        activeStart = start;
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(),
                     Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new BackgroundColorSpan(ThemeUtils.getColor(mContext, R.attr.colorAccentTransparent)),
                     start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    mStoryText.setText(text);
    mStoryText.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);

    // Scroll to the active segment once per segment, unless the reader is dragging the text.
    final String playing = activeStart >= 0 ? story.mKey + ":" + story.mGeneratedAt + ":" + activeSegment : null;
    if (playing != null && !playing.equals(mScrolledTo) && !mUserDragging)
      scrollTo(activeStart);
    // Recorded even when dragging prevented the scroll, so a segment that changed under the
    // reader's finger is not scrolled to afterwards.
    mScrolledTo = playing;
  }

  /** On the next pass, once the text has laid this story out. */
  public void scrollTo(int offset)
  {
    // Posted because the layout for newly set text may not exist yet; the guards re-check state
    // when the post runs.
    mStoryText.post(() -> {
      final Layout layout = mStoryText.getLayout();
      // An offset past the current text means the text was replaced before this ran.
      if (!mAttached || mUserDragging || layout == null || offset > mStoryText.getText().length())
        return;
      // Add the offsets of the text's ancestors up to the scroll view.
      int target = mStoryText.getTop() + layout.getLineTop(layout.getLineForOffset(offset));
      for (View view = (View)mStoryText.getParent(); view != null && view != mScroll;
           view = view.getParent() instanceof View parent ? parent : null)
        target += view.getTop();
      mScroll.smoothScrollTo(0, target);
    });
  }

  public void showKept()
  {
    final long now = SystemClock.uptimeMillis();
    // Offline always recomputes, so the offline line shows as soon as the connection drops.
    if (mKeptSummaryAtMs != Long.MIN_VALUE && now - mKeptSummaryAtMs < KEPT_SUMMARY_TTL_MS
        && !mService.isOffline())
      return; // Keep the previous values.
    mKeptSummaryAtMs = now;

    final StoryCache.Summary kept = mService.getKeptSummary();

    final StringBuilder lines = new StringBuilder();
    if (mService.isOffline())
      lines.append(mContext.getString(R.string.stories_offline));
    // With no kept stories and online, the view is hidden rather than showing an empty line.
    if (kept.mStories > 0)
    {
      if (lines.length() > 0) lines.append('\n');
      lines.append(mContext.getString(R.string.stories_kept_summary,
          kept.mStories, Formatter.formatShortFileSize(mContext, kept.mAudioBytes)));
    }
    setText(mKept, lines.length() == 0 ? null : lines);
  }

  public void showDeveloper()
  {
    // Unlocking lasts for this object only; a recreated screen starts locked unless it is a debug
    // build.
    final boolean visible = mDebug || mDiagnosticsUnlocked;
    mDeveloper.setVisibility(visible ? View.VISIBLE : View.GONE);
    mDeveloper.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
        mDeveloperUnfolded ? R.drawable.ic_expand_less : R.drawable.ic_expand_more, 0);
    mDeveloperContent.setVisibility(visible && mDeveloperUnfolded ? View.VISIBLE : View.GONE);

    final boolean navigating = mService.isFollowingNavigationRoute();
    mEmulation.setVisibility(navigating ? View.VISIBLE : View.GONE);
    mSpeeds.setVisibility(navigating ? View.VISIBLE : View.GONE);
    mEmulation.setEnabled(navigating && !mService.isCollectingRoute());
    // Safe from echo because refresh sets mRefreshing before calling this.
    mEmulation.setChecked(mService.isEmulating());

    final int speed = mService.getEmulationSpeedKmh();
    // A speed not in SPEEDS_KMH leaves every chip unchecked.
    for (int i = 0; i < SPEEDS_KMH.length; i++)
      ((Chip)mSpeeds.getChildAt(i)).setChecked(SPEEDS_KMH[i] == speed);
  }

  /**
   * Only null hides the view; an empty string leaves it visible.
   */
  public static void setText(@NonNull TextView view, @Nullable CharSequence text)
  {
    view.setText(text);
    view.setVisibility(text == null ? View.GONE : View.VISIBLE);
  }
}
