/*
 * Drives the subscribe button and its status message. open asks the service for a web subscription
 * URL and passes a non-null reply to the browser callback. Each request is stamped with the
 * mGeneration counter, and a reply is applied only while the screen is attached and its stamp
 * still matches. The back button detaches before it runs the close action.
 */
package app.quadetix.stories;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.quadetix.R;

import java.util.function.Consumer;

// `attach()`/`detach()` bracket the Activity visible lifecycle; detach advances the
// generation so any late reply is discarded.
public final class SubscriptionScreen {
    public final StoryService mService;
    public final Consumer<String> mBrowser;
    public final View mOpen;
    public final TextView mMessage;
    public boolean mAttached;
    public long mGeneration;
    /**
     * Handle of the request in flight, kept only while its reply is still pending, so that detach
     * can cancel it.
     */
    public StoryCancellable mRequest;

    public SubscriptionScreen(@NonNull View root, @NonNull StoryService service, @NonNull Consumer<String> browser,
                              @NonNull Runnable close) {
        mService = service;
        mBrowser = browser;
        mOpen = root.findViewById(R.id.stories_subscribe);
        mMessage = root.findViewById(R.id.stories_subscription_message);
        mOpen.setOnClickListener(v -> open());
        root.findViewById(R.id.stories_subscription_back).setOnClickListener(v -> {
            detach();
            close.run();
        });
    }

    public void attach() {
        mAttached = true;
        mOpen.setEnabled(true);
    }

    public void detach() {
        mAttached = false;
        mGeneration += 1;
        if (mRequest != null) mRequest.cancel();
        mRequest = null;
    }

    public final void open() {
        // A disabled button means a request is already pending, so repeated taps start nothing
        // new.
        if (!mAttached || !mOpen.isEnabled()) return;
        // Each call takes a new stamp. For example, a request stamped 5 is ignored if detach moves
        // the counter to 6 before the reply arrives.
        final long generation = ++mGeneration;
        mOpen.setEnabled(false);
        mMessage.setText(R.string.stories_web_opening);
        mMessage.setVisibility(View.VISIBLE);
        StoryCancellable request = mService.requestWebSubscription((url) -> {
            if (!mAttached || generation != mGeneration) return;
            mRequest = null;
            mOpen.setEnabled(true);
            mMessage.setText(url == null ? R.string.stories_web_unavailable : R.string.stories_web_placeholder);
            if (url != null) mBrowser.accept(url);
        });
        // If the service replied synchronously, the callback has already re-enabled the button and
        // the handle must not be kept. The handle is also dropped if the screen was detached in
        // the meantime.
        if (mAttached && generation == mGeneration && !mOpen.isEnabled())
            mRequest = request;
    }

    public void browserUnavailable() {
        mMessage.setText(R.string.stories_web_unavailable);
        mMessage.setVisibility(View.VISIBLE);
    }
}
