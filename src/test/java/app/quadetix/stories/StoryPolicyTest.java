/*
 * Checks how StoryPolicy reads a server answer against a hand-moved TestClock. It covers the lease
 * it derives, the consistency rules that make parse throw JSONException, and how restore upgrades
 * a saved first-schema answer that parse would refuse. Each case starts from a fresh copy of
 * response() and changes one field.
 */
package app.quadetix.stories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryPolicyTest
{
  /**
   * Builds a consistent answer. The allowance limit_s equals free_daily_seconds (600), the
   * generation limit equals free_generation_limit (20), and valid_until lies exactly
   * offline_validity_s (86400 s) after fetched_at. A new object is built on each call because the
   * tests mutate it.
   */
  static JSONObject response() throws JSONException
  {
    return new JSONObject()
        .put("policy", new JSONObject().put("schema_version", 2).put("version", 3).put("mode", "free")
            .put("limited_platforms", new JSONArray().put("android")).put("free_daily_seconds", 600)
            .put("account_generation_limit", 50).put("subscriber_generation_limit", 200)
            .put("free_generation_limit", 20).put("offline_validity_s", 86400)
            .put("fetched_at", "2026-12-16T10:00:00+03:00").put("valid_until", "2026-12-17T10:00:00+03:00"))
        .put("allowance", new JSONObject().put("limited", false).put("limit_s", 600).put("used_s", 12.5)
            .put("resets_at", "2026-12-17T00:00:00+03:00")
            .put("reported", new JSONArray().put(new JSONObject().put("story", "a1").put("segment", 0)))
            .put("subscribed", false).put("subscription_until", JSONObject.NULL))
        .put("generation", new JSONObject().put("limit", 20).put("used", 1));
  }

  @Test
  public void leaseLastsFromReceptionToValidUntilAndEndsWhenTheClockGoesBack() throws JSONException
  {
    final TestClock clock = new TestClock("2026-12-16T09:00:00Z");
    final StoryPolicy policy = StoryPolicy.parse(response(), clock, null);
    // The lease runs from reception, not from fetched_at. The wall clock reads 09:00 UTC and
    // valid_until is 07:00 UTC the next day, so 22 hours remain.
    assertEquals(22 * 3600_000L, policy.mLeaseRemainingMs);
    assertEquals(java.time.LocalDate.parse("2026-12-16"), policy.mAllowanceDay);
    // Reported segments are kept as "story:segment" keys.
    assertTrue(policy.mReported.contains("a1:0"));
    assertTrue(policy.isFresh(clock) && policy.canFetchAudio(clock));

    // advance moves the monotonic and wall clocks together, so the whole 22-hour lease is spent.
    clock.advance(22 * 3600_000L);
    assertFalse(policy.isFresh(clock));
    assertFalse(policy.canFetchAudio(clock));
    // Saved audio still plays without paid listening.
    assertTrue(policy.canPlaySaved(clock));

    final StoryPolicy other = StoryPolicy.parse(response(), clock, null);
    // Only the wall clock steps back an hour while nowMs stands still. That alone ends freshness
    // and sets mClockInvalid.
    clock.mWall = clock.mWall.minusHours(1);
    assertFalse(other.isFresh(clock));
    assertTrue(other.mClockInvalid);
  }

  @Test
  public void rejectsInconsistentPolicies() throws JSONException
  {
    final TestClock clock = new TestClock("2026-12-16T09:00:00Z");
    final JSONObject lease = response();
    lease.getJSONObject("policy").put("valid_until", "2026-12-17T11:00:00+03:00");
    final JSONObject allowance = response();
    allowance.getJSONObject("allowance").put("limit_s", 60);
    final JSONObject free = response();
    free.getJSONObject("allowance").put("limited", true);
    final JSONObject paid = response();
    paid.getJSONObject("allowance").put("subscribed", true);
    final JSONObject repeated = response();
    repeated.getJSONObject("allowance").getJSONArray("reported").put(new JSONObject().put("story", "a1").put("segment", 0));
    final JSONObject noOffset = response();
    noOffset.getJSONObject("policy").put("fetched_at", "2026-12-16T10:00:00");
    // Each copy breaks one rule: a lease 25 hours past fetched_at against an 86400-second offline
    // validity, limit_s unlike free_daily_seconds, limited in free mode, subscribed with no
    // subscription_until, the same segment reported twice, and a time without offset.
    for (JSONObject bad : new JSONObject[] {lease, allowance, free, paid, repeated, noOffset})
      assertThrows(JSONException.class, () -> StoryPolicy.parse(bad, clock, null));
  }

  @Test
  public void restoreMigratesTheFirstSchema() throws JSONException
  {
    final TestClock clock = new TestClock("2026-12-16T09:00:00Z");
    final JSONObject saved = response();
    // A first-schema answer with the retired store fields and no reported array, which restore
    // must accept.
    saved.getJSONObject("policy").put("schema_version", 1).put("sales_enabled", false)
        .put("purchases_allowed", false).put("rustore_products", new JSONArray());
    saved.getJSONObject("allowance").remove("reported");
    final StoryPolicy policy = StoryPolicy.restore(saved, clock, null);
    assertEquals(3, policy.mVersion);
    assertFalse(new JSONObject(policy.mResponse).getJSONObject("policy").has("sales_enabled"));
    // A current response must not carry the retired store fields.
    saved.getJSONObject("policy").put("schema_version", 2);
    // saved still lacks the reported array as well, so this throw alone does not show which check
    // fired.
    assertThrows(JSONException.class, () -> StoryPolicy.parse(saved, clock, null));
  }
}
