/*
 * Exercises how StoryEngine reads server answers. serverError gives null on a success status, the
 * JSON message when there is one, and otherwise "HTTP " plus the code. registeredRouteId gives
 * route_id only on a success status with that field, and 0 otherwise. Each test closes its engine
 * through try-with-resources.
 */
package app.quadetix.sdk.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the engine reads the story server's answers, which every job's error path rests on. */
@RunWith(RobolectricTestRunner.class)
public class StoryAnswersTest
{
  static byte[] utf8(String text)
  {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  public void errorsGiveTheServersMessageOrTheStatus()
  {
    try (StoryEngine engine = StoryEngine.create())
    {
      // A 204 with an empty body counts as success, so there is no error.
      assertNull(engine.serverError(204, new byte[0]));
      assertEquals("Route 17 is unknown", engine.serverError(404, utf8("{\"message\": \"Route 17 is unknown\"}")));
      // The HTML body has no message field, so the status code is used instead.
      assertEquals("HTTP 502", engine.serverError(502, utf8("<html>Bad gateway</html>")));

      assertEquals(17, engine.registeredRouteId(201, utf8("{\"route_id\": 17, \"points\": 3}")));
      assertEquals(0, engine.registeredRouteId(500, utf8("{\"route_id\": 17}")));
      assertEquals(0, engine.registeredRouteId(201, utf8("{}")));
    }
  }

  @Test
  public void aLookupIsAskedOnlyWithAFocusAndAnUnreadableAnswerIsAProblem()
  {
    try (StoryEngine engine = StoryEngine.create())
    {
      assertNull(engine.lookupRequest());
      // lookupRequest stays null until a focus point is set.
      engine.continueAtPoint(56.84, 35.90);
      assertNotNull(engine.lookupRequest());
      // Per these assertions, a place holding only a name is unreadable: a problem text comes back
      // and places stays empty, while an empty list reads without a problem.
      assertNotNull(engine.takeLookupResponse(200, utf8("{\"places\": [{\"name\": \"Old Mill\"}]}")));
      assertEquals(0, engine.places().length);
      assertNull(engine.takeLookupResponse(200, utf8("{\"places\": []}")));
    }
  }
}
