/*
 * Hosts the stories subscription screen. It inflates the layout and pads the root for window
 * insets. It builds a SubscriptionScreen only when the application supplies a story service. The
 * screen's attach and detach calls follow onStart and onStop, and finish also detaches, so a reply
 * that arrives while the activity is hidden or closing is ignored. URLs that the screen accepts
 * come back through openBrowser and open in a Custom Tab.
 */
package app.quadetix.stories;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.ViewCompat;

import app.quadetix.MwmApplication;
import app.quadetix.R;
import app.quadetix.base.BaseMwmFragmentActivity;
import app.quadetix.util.WindowInsetUtils;

public final class SubscriptionActivity extends BaseMwmFragmentActivity {

    /**
     * Stays null when there is no story service and the activity finishes at once, which is why
     * every use below checks it first.
     */
    public SubscriptionScreen mScreen;

    public static void open(@NonNull Context context) {
        context.startActivity(new Intent(context, SubscriptionActivity.class));
    }

    @Override
    public int getContentLayoutResId() {
        return R.layout.stories_subscription;
    }

    @Override
    public void onSafeCreate(@Nullable Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        View root = findViewById(R.id.stories_subscription);
        ViewCompat.setOnApplyWindowInsetsListener(root, WindowInsetUtils.PaddingInsetsListener.allSides());

        StoryService service = MwmApplication.from(this).getStoryService();
        // Without a service there is nothing to request, so the activity closes before any screen
        // is built.
        if (service == null) {
            finish();
            return;
        }
        mScreen = new SubscriptionScreen(root, service, this::openBrowser, this::finish);
    }

    public final void openBrowser(@NonNull String url) {
        try {
            new CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
                .launchUrl(this, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            // When no installed app can show the URL, the screen reports the browser as
            // unavailable.
            if (mScreen != null) mScreen.browserUnavailable();
        }
    }

    @Override
    public void finish() {
        // Detaching before super.finish advances the generation and cancels any pending request,
        // so its reply cannot update views of a closing activity.
        if (mScreen != null) mScreen.detach();
        super.finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mScreen != null) mScreen.attach();
    }

    @Override
    public void onStop() {
        if (mScreen != null) mScreen.detach();
        super.onStop();
    }
}
