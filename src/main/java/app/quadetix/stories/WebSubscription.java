/*
 * Extracts the subscription URL from a response body and returns null unless every check passes.
 * The web_subscription object must carry schema version 1, placeholder status and a
 * public_reference equal to the account key. Its url must be https on the same host and port as
 * the request, with no user info or fragment, the path /subscription and the query exactly
 * account= plus that reference. JSON and URI parse errors also yield null.
 */
package app.quadetix.stories;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

// Exact schema-validates the placeholder web subscription before the caller can open its URL.
public abstract class WebSubscription {

    @Nullable
    public static String url(@NonNull JSONObject body, @NonNull String requestUrl, @NonNull String accountId) {
        try {
            JSONObject webSubscription = body.getJSONObject("web_subscription");
            // The instanceof Integer test rejects a version parsed as Long or Double, so 1.0 fails
            // even though it is numerically one.
            if (!(webSubscription.get("schema_version") instanceof Integer)
                || !webSubscription.get("schema_version").equals(1)
                || !"placeholder".equals(webSubscription.get("status"))) return null;
            String reference = StoryDevice.accountKey(accountId);
            if (!(webSubscription.get("public_reference") instanceof String)
                || !webSubscription.get("public_reference").equals(reference)
                || !(webSubscription.get("url") instanceof String)) return null;
            String candidate = (String) webSubscription.get("url");
            URI request = new URI(requestUrl);
            URI subscription = new URI(candidate);
            if (!"https".equals(request.getScheme()) || request.getHost() == null
                || request.getRawUserInfo() != null
                || !"https".equals(subscription.getScheme()) || subscription.getHost() == null
                || !request.getHost().equalsIgnoreCase(subscription.getHost())
                || port(request) != port(subscription)
                || subscription.getRawUserInfo() != null
                || subscription.getRawFragment() != null
                || !"/subscription".equals(subscription.getRawPath())
                || !("account=" + reference).equals(subscription.getRawQuery()))
                return null;
            return candidate;
        } catch (JSONException | URISyntaxException e) {
            return null;
        }
    }

    public static int port(@NonNull URI uri) {
        // URI reports -1 when no port is written. Mapping that to the https default 443 lets
        // explicit and implied ports compare equal.
        return uri.getPort() == -1 ? 443 : uri.getPort();
    }
}
