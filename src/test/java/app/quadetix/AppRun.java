/*
 * Drives the whole app under Robolectric as one scripted run. It sets up the story environment
 * from StoryRun and opens the stories tour from the main screen at a fixed location. Once playback
 * starts, it prints every visible text of the story screen and saves the drawn screen as a PNG
 * under target/screenshots. Native graphics mode is what lets the view draw real pixels into the
 * bitmap.
 */
package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.quadetix.stories.StoryRun;
import app.quadetix.stories.StoryScreenFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the app in Robolectric, its host here, against the story server stand-in
 * (README: mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends StoryRun
{
  @Test
  public void run() throws Exception
  {
    start(600);
    // Every story fragment lasts 20 s here.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The location is set after the activity is set up and before the two clicks that open the
    // tour.
    mApp.getLocationHelper().setLocation(SQUARE_LAT, SQUARE_LON);
    activity.findViewById(R.id.stories_tour_button).performClick();
    activity.findViewById(R.id.open_stories).performClick();
    until(mService::isPlaying);
    // Advances the main looper's clock by one second, one twentieth of a fragment, so posted UI
    // work runs before the screen is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    // If no fragment carries the tag, screen is null and the next line fails the run.
    final DialogFragment screen =
        (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(StoryScreenFragment.TAG);
    final View view = screen.requireView();
    print(view);

    // The width is fixed at 1080 px and the height left unconstrained, so the bitmap takes the
    // content's full measured height.
    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    // A white fill under the drawing makes transparent areas come out white in the PNG.
    bitmap.eraseColor(0xffffffff);
    view.draw(new Canvas(bitmap));
    final File png = new File("target/screenshots/stories.png");
    // Creates target/screenshots on a first run. The result is ignored because an existing folder
    // is fine.
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png))
    {
      // Quality 100 does not matter here, as PNG is lossless.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("The stories screen: " + png.getAbsolutePath());
  }

  /**
   * Walks the view tree depth first and prints non-empty texts in child order. An invisible or
   * gone view is skipped together with its whole subtree, so hidden texts never print.
   */
  private static void print(View view)
  {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("| " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i));
  }
}
