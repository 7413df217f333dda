/*
 * Builds the app's single StoryService and starts it. Transport callbacks are posted to the main
 * looper, the cache is capped at 500 MB under the cache directory, and listening state lives under
 * the files directory. After the start, network, route and location listeners are registered. The
 * detach runnable later undoes these three registrations together with the two audio listeners.
 * The static helpers adapt Android and SDK events into service calls.
 */
package app.quadetix.stories;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.quadetix.MwmApplication;
import app.quadetix.sdk.location.LocationHelper;
import app.quadetix.sdk.location.LocationListener;
import app.quadetix.sdk.routing.RoutingController;
import app.quadetix.sdk.sound.AudioFocusManager;
import app.quadetix.sdk.sound.TtsPlayer;
import app.quadetix.sdk.stories.StoryEngine;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Assembles the story service and wires the Android services around it — HTTP, audio playback, the settings
// store, the location feed and the route bridge — then starts it.
public abstract class Stories
{
  public static StoryService create(MwmApplication app)
  {
    // String lookup handed to the story types.
    StoryTexts texts = app::getString;
    // Callbacks are posted to the main thread.
    Handler main = new Handler(Looper.getMainLooper());
    // The server base comes from preferences with a built-in default; requests run on a cached
    // thread pool, and their results are posted to the main thread.
    HttpStoryTransport transport = new HttpStoryTransport(
        MwmApplication.prefs(app).getString(MwmApplication.STORY_SERVER, "https://stories.example"), StoryDevice.id(app),
        StoryDevice.headers(), texts, Executors.newCachedThreadPool(), main::post);
    StoryPlayback playback = new StoryPlayback(app);
    StoryAudio audio = new StoryAudio(new MediaStoryPlayers(app), TtsPlayer.INSTANCE::isSpeaking, new SharedFocus(),
                                      playback, texts);
    // The same audio object receives guidance speech and focus changes; both registrations are
    // undone in the detach runnable.
    TtsPlayer.INSTANCE.addSpeechListener(audio);
    AudioFocusManager.INSTANCE.addListener(audio);

    LocationHelper helper = app.getLocationHelper();
    StoryService service = new StoryService(transport, new HandlerStoryClock(), audio, playback, StoryEngine.create(),
        new StoryCache(new File(app.getCacheDir(), "stories"), 500L * 1024 * 1024), // 500 MB
        new File(app.getFilesDir(), "stories/listening.json"), new StorySettings.Preferences(MwmApplication.prefs(app)),
        new StoryEmulation.RouteSimulation(helper), texts);
    // The service is started before any outside listener is registered, so network, route and
    // location events reach only a started service.
    service.start();

    ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Refresh calls are posted to the main thread, not run on the connectivity callback thread.
    ConnectivityManager.NetworkCallback network = networkRefresh(main::post, service::onNetworkAvailable);
    connectivity.registerNetworkCallback(new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), network);

    // Route listeners are registered now; the returned runnable is kept so that detach can remove
    // them.
    Runnable route = followRouting(service, RoutingController.get());

    // The listener is held in a variable so that detach removes this same instance.
    LocationListener listener = (Location location) -> locationChanged(service, location);
    helper.addListener(listener);

    // Undoes the registrations when the service detaches.
    service.setDetach(() ->
    {
      connectivity.unregisterNetworkCallback(network);
      route.run();
      helper.removeListener(listener);
      TtsPlayer.INSTANCE.removeSpeechListener(audio);
      AudioFocusManager.INSTANCE.removeListener(audio);
    });

    return service;
  }

  // Re-drives the fetch when a network becomes available again, on the given executor.
  public static ConnectivityManager.NetworkCallback networkRefresh(@NonNull final Executor main,
                                                                   @NonNull final Runnable refresh)
  {
    return new ConnectivityManager.NetworkCallback()
    {
      @Override
      public void onAvailable(@NonNull Network network) { main.execute(refresh); }

      @Override
      public void onCapabilitiesChanged(@NonNull Network network,
                                        @NonNull NetworkCapabilities capabilities)
      {
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
          main.execute(refresh);
      }
    };
  }

  public static void locationChanged(@NonNull StoryService service, @NonNull Location location)
  {
    // A missing speed or bearing is passed as -1; otherwise speed is in metres per second and
    // bearing in degrees, as Location reports them.
    service.onLocationChanged(location.getLatitude(), location.getLongitude(),
        location.hasSpeed() ? location.getSpeed() : -1, location.hasBearing() ? location.getBearing() : -1);
  }

  // Forwards route build and route close events to the service; the returned runnable removes both listeners.
  public static Runnable followRouting(@NonNull StoryService service, @NonNull RoutingController router)
  {
    RoutingController.RouteBuildListener built = service::onRouteBuildEnded;
    RoutingController.RouteChangedListener changed = () ->
    {
      // Only a route change that leaves no geometry points counts as a closed route; other changes
      // are ignored.
      if (router.getRouteGeometry().getPointCount() == 0)
        service.onRouteClosed();
    };
    router.addRouteBuildListener(built);
    router.addRouteChangedListener(changed);
    return () ->
    {
      router.removeRouteBuildListener(built);
      router.removeRouteChangedListener(changed);
    };
  }

  // Story audio focus through the shared AudioFocusManager.
  public static final class SharedFocus implements StoryAudio.Focus
  {
    @Override
    public boolean take()
    {
      // Returns whether the shared manager grants focus to the STORY holder.
      return AudioFocusManager.INSTANCE.take(AudioFocusManager.Holder.STORY);
    }

    @Override
    public void release()
    {
      AudioFocusManager.INSTANCE.release(AudioFocusManager.Holder.STORY);
    }
  }
}
