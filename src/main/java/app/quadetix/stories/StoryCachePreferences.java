/*
 * Drives the "story_cache" preference row: a tap asks for confirmation, confirming clears through
 * the story service, and the summary shows the cache size or the last outcome. mClearing blocks a
 * second clear and suppresses updates while one runs; mCleared and mFailed keep the last result so
 * update can choose the text.
 */
package app.quadetix.stories;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import app.quadetix.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;

/** Preference row that shows the story cache size and clears the cache. */
public final class StoryCachePreferences
{
  public final StoryService mService;
  public final Preference mClear;
  public boolean mCleared;
  public boolean mClearing;
  public boolean mFailed;

  public StoryCachePreferences(@NonNull PreferenceScreen screen, @NonNull StoryService service)
  {
    mClear = screen.findPreference("story_cache");
    mService = service;
    mClear.setOnPreferenceClickListener(pref -> {
      MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(mClear.getContext());
      alert.setTitle(R.string.stories_clear_cache);
      alert.setMessage(R.string.stories_clear_cache_confirm);
      alert.setNegativeButton(R.string.cancel, null);
      alert.setPositiveButton(R.string.stories_clear_cache, (dialog, which) -> clear());
      alert.show();
      return true;
    });
    update();
  }

  public void clear()
  {
    if (mClearing)
      return;
    mClearing = true;
    mClear.setEnabled(false);
    mClear.setSummary(R.string.stories_cache_clearing);
    // Posting lets the disabled row and clearing summary be applied first; the clear itself still
    // runs on the main thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      mFailed = false;
      mCleared = false;
      try
      {
        mService.clearStoryCache();
        mCleared = true;
      }
      catch (IOException e)
      {
        mFailed = true;
      }
      finally
      {
        mClearing = false;
        mClear.setEnabled(true);
        update();
      }
    });
  }

  /**
   * Text order: a size failure shows only that, with the clear failure first if any; a failed
   * clear shows what remains; a successful clear shows "cleared" only if zero bytes remain,
   * otherwise the plain size or the empty text.
   */
  public void update()
  {
    if (mClearing)
      return;
    Context context = mClear.getContext();
    long bytes;
    try
    {
      bytes = mService.storyCacheBytes();
    }
    catch (IOException e)
    {
      mClear.setSummary((mFailed ? context.getString(R.string.stories_cache_clear_failed) + "\n" : "")
                        + context.getString(R.string.stories_cache_size_failed));
      return;
    }
    String size = Formatter.formatFileSize(context, bytes);
    if (mFailed)
      mClear.setSummary(context.getString(R.string.stories_cache_clear_failed) + "\n"
                        + context.getString(R.string.stories_cache_clear_remaining, size));
    else if (mCleared && bytes == 0)
      mClear.setSummary(R.string.stories_cache_cleared);
    else
      mClear.setSummary(bytes == 0 ? context.getString(R.string.stories_cache_empty)
                                   : context.getString(R.string.stories_cache_size, size));
  }
}
