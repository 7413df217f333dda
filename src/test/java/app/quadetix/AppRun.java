package app.quadetix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.quadetix.stories.StoryScreenFragment;
import app.quadetix.stories.StoryService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import storyserver.StoryServer;

/**
 * The start: runs the app in Robolectric, its host here, against the story server stand-in
 * (README: mvn -B test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun
{
  @Test
  public void run() throws Exception
  {
    final StoryServer server = StoryServer.start(0, 600);
    final MwmApplication app = (MwmApplication) RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "app-run");
    MwmApplication.prefs(app).edit().putString(MwmApplication.STORY_SERVER, server.url()).commit();
    // Stands in for the device's decoder: every story fragment lasts 20 s.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20_000, 0));

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final StoryService service = app.getStoryService();
    app.getLocationHelper().setLocation(56.8402, 35.9010);
    activity.findViewById(R.id.stories_tour_button).performClick();
    activity.findViewById(R.id.open_stories).performClick();
    for (int step = 0; step < 300 && !service.isPlaying(); ++step)
    {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

    final DialogFragment screen =
        (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(StoryScreenFragment.TAG);
    final View view = screen.requireView();
    print(view);

    view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xffffffff);
    view.draw(new Canvas(bitmap));
    final File png = new File("target/screenshots/stories.png");
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("The stories screen: " + png.getAbsolutePath());
    server.stop();
  }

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
