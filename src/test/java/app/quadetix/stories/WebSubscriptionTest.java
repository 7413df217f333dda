/*
 * Checks that WebSubscription.url returns the page from a server answer only when it fits the
 * configured server and account, and gives null otherwise.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebSubscriptionTest
{
  static final String ACCOUNT = "device-1";

  /**
   * schema is an Object so a test can pass 1.0 where an integer is expected.
   */
  static JSONObject body(Object schema, String url) throws JSONException
  {
    return new JSONObject().put("web_subscription", new JSONObject().put("schema_version", schema)
        .put("status", "placeholder").put("public_reference", StoryDevice.accountKey(ACCOUNT)).put("url", url));
  }

  @Test
  public void onlyTheServersOwnHttpsPageForThisAccountOpens() throws JSONException
  {
    final String page = "https://stories.test/subscription?account=" + StoryDevice.accountKey(ACCOUNT);
    // An explicit :443 on the server address matches the https page without a port.
    assertEquals(page, WebSubscription.url(body(1, page), "https://stories.test:443", ACCOUNT));

    assertNull(WebSubscription.url(body(1, page), "http://stories.test", ACCOUNT));
    assertNull(WebSubscription.url(body(1, page.replace("https:", "http:")), "https://stories.test", ACCOUNT));
    assertNull(WebSubscription.url(body(1, page.replace("stories.test", "other.test")), "https://stories.test", ACCOUNT));
    // The remaining cases are a different port, a fragment on the page, another account's
    // reference, and a non-integer schema version.
    assertNull(WebSubscription.url(body(1, page), "https://stories.test:8443", ACCOUNT));
    assertNull(WebSubscription.url(body(1, page + "#x"), "https://stories.test", ACCOUNT));
    assertNull(WebSubscription.url(body(1, page), "https://stories.test", "device-2"));
    assertNull(WebSubscription.url(body(1.0, page), "https://stories.test", ACCOUNT));
  }
}
