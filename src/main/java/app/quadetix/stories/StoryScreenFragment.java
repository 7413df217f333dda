package app.quadetix.stories;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.sdk.util.log.Logger;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * The screen of the stories as a bottom sheet over the map.
 *
 * The sheet neither dims nor blocks the map, so the map stays usable while it is shown.
 */
public final class StoryScreenFragment extends BottomSheetDialogFragment
{
  public static final String TAG = StoryScreenFragment.class.getSimpleName();

  public StoryScreen mScreen;

  /** Shows the screen unless it is already shown or the state is saved. */
  public static void show(FragmentManager manager)
  {
    // The tag check keeps a second sheet from opening; showing after the state is saved would
    // throw an IllegalStateException.
    if (manager.findFragmentByTag(TAG) != null || manager.isStateSaved())
      return;

    new StoryScreenFragment().show(manager, TAG);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
  {
    return inflater.inflate(R.layout.stories_screen, container, false);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    final StoryService service = MwmApplication.from(requireContext()).getStoryService();
    if (service == null)
    {
      Logger.w(TAG, "No story service: the screen of the stories is closed");
      // mScreen stays null, which every lifecycle method below checks.
      dismissAllowingStateLoss();
      return;
    }

    mScreen = new StoryScreen(view, service, savedInstanceState,
        () -> SubscriptionActivity.open(requireActivity()), false);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // In onStart(), because the dialog window exists by then; it is re-applied on each start, so a
    // rotation gets the new size.
    keepTheMapUsable();
    if (mScreen != null)
      mScreen.attach();
  }

  @Override
  public void onStop()
  {
    if (mScreen != null)
      mScreen.detach();
    super.onStop();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (mScreen != null)
      mScreen.saveState(outState);
  }

  @Override
  public void onDestroyView()
  {
    // Drops the screen with the view it holds.
    mScreen = null;
    super.onDestroyView();
  }

  public final void keepTheMapUsable()
  {
    final Dialog dialog = getDialog();
    final Window window = dialog == null ? null : dialog.getWindow();
    if (window == null)
      return;

    // Neither dim the map nor take the touches outside the sheet.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

    // In landscape the sheet takes half of the width at the start side, in portrait half of the height.
    final int[] size = windowSize(getResources());
    // Landscape with screenWidthDp 800 and density 2.0 gives a width of 800 px and the full
    // height.
    window.setLayout(size[0], size[1]);
    window.setGravity(isLandscape(getResources()) ? Gravity.START | Gravity.BOTTOM : Gravity.BOTTOM);

    // BottomSheetDialogFragment creates a BottomSheetDialog, so the cast holds.
    fillTheWindow((BottomSheetDialog) dialog);
  }

  @NonNull
  public static boolean isLandscape(@NonNull Resources resources)
  {
    return resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  @NonNull
  public static int[] windowSize(@NonNull Resources resources)
  {
    final Configuration configuration = resources.getConfiguration();
    final float density = resources.getDisplayMetrics().density;
    return isLandscape(resources) ? new int[] { (int) (configuration.screenWidthDp * density / 2f),
                                                WindowManager.LayoutParams.MATCH_PARENT }
                                  : new int[] { WindowManager.LayoutParams.MATCH_PARENT,
                                                (int) (configuration.screenHeightDp * density / 2f) };
  }

  public static void fillTheWindow(@NonNull BottomSheetDialog dialog)
  {
    // The sheet fills the whole window.
    final View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
    // The sheet view may be absent, and then only the behavior is set.
    if (sheet != null)
      sheet.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;

    // Open fully and never stop in the collapsed state.
    final BottomSheetBehavior<?> behavior = dialog.getBehavior();
    behavior.setSkipCollapsed(true);
    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
  }
}
