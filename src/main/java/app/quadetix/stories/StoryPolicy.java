package app.quadetix.stories;

import app.quadetix.sdk.stories.StoryAllowance;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Server policy of the stories: the offline lease, the listening allowance and the paid entitlement.
 *
 * The age of the policy is measured by both the wall clock and the monotonic clock, so that moving the system clock
 * back does not extend it.
 */
public final class StoryPolicy
{
  /**
   * The current schema; restore() migrates schema 1 and every other schema is rejected.
   */
  private static final int SCHEMA = 2;
  /**
   * One day in milliseconds, the upper bound of the remaining lease.
   */
  private static final long MAX_AGE_MS = 86_400_000;

  /** Revision of the policy. */
  public final long mVersion;

  public final long mLeaseRemainingMs;
  public final long mPaidUntilMs;
  public final boolean mPaidListening;
  public final StoryAllowance mAllowance;

  /** The day the allowance counts for: the day before its reset. */
  public final LocalDate mAllowanceDay;
  public final Set<String> mReported;

  /** The validated server response, to be saved as-is. */
  public final String mResponse;

  // Time bookkeeping

  public final Instant mFetchedAt;
  public final Instant mReceivedAt;

  /** Monotonic time of reception. */
  public final long mReceivedMonotonic;

  /**
   * Wall-clock age of the response at construction, or Long.MAX_VALUE if the clock is behind the reception time.
   *
   * Later the age only grows by the monotonic clock from this value.
   */
  public final long mAgeAtRestore;
  public long mLastWallAge;
  public boolean mClockInvalid;

  /**
   * Parses a server response.
   *
   * A null receivedAt means the current wall time.
   */
  public static StoryPolicy parse(JSONObject response, StoryClock clock, Instant receivedAt) throws JSONException
  {
    try
    {
      return new StoryPolicy(response, clock, receivedAt != null ? receivedAt : clock.wallTime().toInstant());
    }
    catch (DateTimeException | ArithmeticException e)
    {
      throw new JSONException("invalid policy time: " + e.getMessage());
    }
  }

  /** Restores a saved response; a valid response of the previous schema is migrated to the current one. */
  public static StoryPolicy restore(JSONObject saved, StoryClock clock, Instant receivedAt) throws JSONException
  {
    // A deep copy through the text, so the migration never changes the caller's object.
    final JSONObject response = new JSONObject(saved.toString());
    final JSONObject policy = response.getJSONObject("policy");
    // A missing or non-integer schema_version fails here with a JSONException.
    if (integer(policy, "schema_version", SCHEMA) == 1)
    {
      // Schema 1 carried the store fields: check them, then drop them.
      final boolean sales = bool(policy, "sales_enabled");
      final boolean purchases = bool(policy, "purchases_allowed");
      // Purchases were allowed exactly when the mode was paid and sales were enabled.
      require(purchases == (string(policy, "mode").equals("paid") && sales), "invalid saved sales policy");
      final var products = identifiers(policy.getJSONArray("rustore_products"), "[A-Za-z0-9._-]{1,128}");
      // The pattern alone admits "." and "..", so they are rejected here; allowed purchases need
      // at least one product.
      require((!purchases || !products.isEmpty()) && !products.contains(".") && !products.contains(".."), "invalid saved catalog");
      policy.remove("sales_enabled");
      policy.remove("purchases_allowed");
      policy.remove("rustore_products");
      policy.put("schema_version", SCHEMA);
      final JSONObject allowance = response.getJSONObject("allowance");
      if (!allowance.has("reported"))
        allowance.put("reported", new JSONArray());
    }
    // The migrated response goes through the same checks as a fresh one.
    return parse(response, clock, receivedAt);
  }

  public StoryPolicy(JSONObject response, StoryClock clock, Instant receivedAt)
      throws JSONException
  {
    final JSONObject policy = response.getJSONObject("policy");
    require(integer(policy, "schema_version", SCHEMA) == SCHEMA, "unsupported policy schema");
    // The store fields belong to the retired schema and must not appear in the current one.
    require(!policy.has("sales_enabled") && !policy.has("purchases_allowed")
        && !policy.has("rustore_products"), "retired store policy");
    mVersion = integer(policy, "version", Long.MAX_VALUE);
    require(mVersion >= 1, "invalid policy revision");

    final String mode = string(policy, "mode");
    require(mode.equals("free") || mode.equals("paid"), "invalid policy mode");
    // Checked for shape and duplicates only; the list is not kept.
    identifiers(policy.getJSONArray("limited_platforms"), "[a-z0-9_-]{1,64}");

    // Must equal limit_s of the allowance, which is checked below.
    final long limit = integer(policy, "free_daily_seconds", Integer.MAX_VALUE);
    integer(policy, "account_generation_limit", Integer.MAX_VALUE);
    integer(policy, "subscriber_generation_limit", Integer.MAX_VALUE);
    integer(policy, "free_generation_limit", Integer.MAX_VALUE);

    require(integer(policy, "offline_validity_s", 86_400) == 86_400, "unsupported offline lease");
    mFetchedAt = moment(policy, "fetched_at");
    final Instant leaseUntil = moment(policy, "valid_until");
    // The lease must last exactly one day.
    require(Duration.between(mFetchedAt, leaseUntil).equals(Duration.ofDays(1)), "invalid policy lease");

    // From reception to valid_until, clamped to 0..one day. Received 2 h after fetched_at gives
    // 79_200_000; received after valid_until gives 0.
    mLeaseRemainingMs = Math.max(0, Math.min(MAX_AGE_MS, Duration.between(receivedAt, leaseUntil).toMillis()));

    final JSONObject allowance = response.getJSONObject("allowance");
    final boolean limited = bool(allowance, "limited");
    final long dailyLimit = integer(allowance, "limit_s", Long.MAX_VALUE);
    // May be fractional; any finite non-negative number passes.
    final Object used = allowance.get("used_s");
    require(used instanceof Number && Double.isFinite(((Number) used).doubleValue()) &&
            ((Number) used).doubleValue() >= 0, "invalid listening counter");
    require(dailyLimit == limit && (!mode.equals("free") || !limited), "inconsistent allowance");
    // The day before the reset date, in the offset given by the string itself.
    mAllowanceDay = OffsetDateTime.parse(string(allowance, "resets_at")).toLocalDate().minusDays(1);
    // The fragments the server has already counted, as "story:segment".
    require(allowance.has("reported"), "missing listening acknowledgements");
    final Set<String> reported = new HashSet<>();
    final JSONArray reportedJson = allowance.getJSONArray("reported");
    for (int i = 0; i < reportedJson.length(); ++i)
    {
      final JSONObject entry = reportedJson.getJSONObject(i);
      final String story = string(entry, "story");
      require(!story.isEmpty() && story.length() <= 64, "invalid reported story");
      // Segments range over 0..10_000; a repeated story and segment pair rejects the whole
      // response.
      require(reported.add(story + ":" + integer(entry, "segment", 10_000L)), "repeated reported fragment");
    }
    mReported = Collections.unmodifiableSet(reported);
    final boolean subscribed = bool(allowance, "subscribed");
    require(allowance.has("subscription_until"), "missing subscription expiry");
    // An explicit null means no subscription; an absent key was rejected above.
    final Instant paidUntil = allowance.isNull("subscription_until") ? null :
        moment(allowance, "subscription_until");
    require(!subscribed || (paidUntil != null && !limited && paidUntil.isAfter(mFetchedAt)),
        "invalid paid entitlement");
    // Paid listening lasts only until the subscription ends, counted from both the fetch and the reception.
    mPaidListening = subscribed && mode.equals("paid");
    // Paid until 2 h after fetched_at, received 30 min after it: min(7_200_000, 5_400_000) =
    // 5_400_000 ms.
    mPaidUntilMs = subscribed
        ? Math.max(0, Math.min(Duration.between(mFetchedAt, paidUntil).toMillis(),
        Duration.between(receivedAt, paidUntil).toMillis())) : 0;
    mAllowance = new StoryAllowance(limited, dailyLimit, ((Number) used).doubleValue());

    final JSONObject generation = response.getJSONObject("generation");
    integer(generation, "limit", Long.MAX_VALUE);
    integer(generation, "used", Long.MAX_VALUE);

    // Only these three objects are kept; other top-level keys of the response are dropped.
    mResponse = new JSONObject().put("policy", policy).put("allowance", allowance)
        .put("generation", generation).toString();
    mReceivedAt = receivedAt;
    mReceivedMonotonic = clock.nowMs();
    final long age = Duration.between(receivedAt, clock.wallTime().toInstant()).toMillis();
    // A wall clock behind the reception time marks the age as unknown, and age() then always
    // reports Long.MAX_VALUE.
    mAgeAtRestore = age >= 0 ? age : Long.MAX_VALUE;
  }

  /** Whether the offline lease is still valid. */
  public boolean isFresh(StoryClock clock)
  {
    // Once the clock is invalid, the age is Long.MAX_VALUE and the policy is never fresh again.
    return age(clock) < mLeaseRemainingMs;
  }

  /** Audio may be fetched within the lease or the subscription; paid listening needs the subscription. */
  public boolean canFetchAudio(StoryClock clock)
  {
    final long age = age(clock);
    // With paid listening, the subscription alone decides; without it, either the lease or the
    // subscription suffices.
    return (age < mLeaseRemainingMs || age < mPaidUntilMs) &&
        (!mPaidListening || age < mPaidUntilMs);
  }

  /** Saved audio may play unless paid listening has expired. */
  public boolean canPlaySaved(StoryClock clock)
  {
    return !mPaidListening || age(clock) < mPaidUntilMs;
  }

  /**
   * The larger of the wall-clock age and the restored age plus monotonic time. Restored at 1 h, 10
   * min elapsed, wall age 50 min: 70 min. A clock seen going back sets mClockInvalid, which never
   * resets.
   */
  public final long age(StoryClock clock)
  {
    final long wallAge = Duration.between(mReceivedAt, clock.wallTime().toInstant()).toMillis();
    final long observedDelta = clock.nowMs() - mReceivedMonotonic;
    if (wallAge < 0 || wallAge < mLastWallAge || observedDelta < 0 ||
        mAgeAtRestore == Long.MAX_VALUE)
      mClockInvalid = true;
    mLastWallAge = Math.max(wallAge, mLastWallAge);
    if (mClockInvalid) return Long.MAX_VALUE;

    return Math.max(wallAge, mAgeAtRestore + observedDelta);
  }

  public static long integer(JSONObject object, String name, long maximum)
      throws JSONException
  {
    final Object raw = object.get(name);
    // Only Integer or Long values pass, so fractional numbers and numeric strings fail.
    require(raw instanceof Integer || raw instanceof Long, "invalid integer " + name);
    final long result = ((Number) raw).longValue();
    require(result >= 0 && result <= maximum, "out of range " + name);
    return result;
  }

  public static boolean bool(JSONObject object, String name) throws JSONException
  {
    final Object raw = object.get(name);
    require(raw instanceof Boolean, "invalid boolean " + name);
    return (Boolean) raw;
  }

  public static String string(JSONObject object, String name) throws JSONException
  {
    final Object raw = object.get(name);
    require(raw instanceof String, "invalid string " + name);
    return (String) raw;
  }

  public static Instant moment(JSONObject object, String name) throws JSONException
  {
    // The string needs an offset; a parse failure throws a DateTimeException, which parse() turns
    // into a JSONException.
    return OffsetDateTime.parse(string(object, name)).toInstant();
  }

  public static List<String> identifiers(JSONArray array, String pattern) throws JSONException
  {
    final List<String> result = new ArrayList<>();
    final Set<String> seen = new HashSet<>();
    for (int i = 0; i < array.length(); ++i)
    {
      final Object raw = array.get(i);
      require(raw instanceof String, "invalid identifier");
      final String identifier = (String) raw;
      // matches() tests the whole string, not a substring.
      require(identifier.matches(pattern) && seen.add(identifier), "invalid or repeated identifier");
      result.add(identifier);
    }
    return Collections.unmodifiableList(result);
  }

  public static void require(boolean condition, String message) throws JSONException
  {
    if (!condition) throw new JSONException(message);
  }
}
