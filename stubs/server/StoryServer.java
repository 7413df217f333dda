// Stands in for the story server: places, their stories and audio, the listening policy and diagnostics.
package storyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class StoryServer
{
  /** The keystore of the self-signed certificate; the app's JVM trusts it as its trust store. */
  public static final Path KEYSTORE = Path.of("target/story-server.p12");
  public static final char[] PASSWORD = "changeit".toCharArray();
  /** How many stories a device may have made. */
  public static final int GENERATION_LIMIT = 50;

  /** A place of the data file; mStory holds its segments' texts, empty without a story. */
  public static final class Place
  {
    public final String mName, mIdentity, mKey;
    public final double mLat, mLon, mRadius;
    public final List<String> mStory = new ArrayList<>();
    /** Null until the story is made. */
    public String mGeneratedAt;
    public boolean mQueued;

    public Place(Map json, Place parent)
    {
      mName = (String) json.get("name");
      mLat = ((Number) json.get("lat")).doubleValue();
      mLon = ((Number) json.get("lon")).doubleValue();
      mRadius = ((Number) json.get("radius_m")).doubleValue();
      mIdentity = (parent == null ? "" : parent.mIdentity + "/") + mName;
      mKey = sha256(mIdentity);
      mStory.addAll((List<String>) json.getOrDefault("story", List.of()));
    }

    /** The distance in meters from a point, on a sphere. */
    public double distance(double lat, double lon)
    {
      final double dLat = Math.toRadians(lat - mLat), dLon = Math.toRadians(lon - mLon) * Math.cos(Math.toRadians(lat));
      return 6_371_000 * Math.sqrt(dLat * dLat + dLon * dLon);
    }

    public String status()
    {
      return mStory.isEmpty() ? "empty" : mGeneratedAt != null ? "ready" : mQueued ? "queued" : "not_queued";
    }
  }

  /** Listening of one device on one day. */
  public static final class Usage
  {
    public double mUsed;
    public final List<Map> mReported = new ArrayList<>();
  }

  public final HttpsServer mServer;
  public final ExecutorService mExecutor = Executors.newCachedThreadPool();
  public final int mFreeDailySeconds;
  /** By key, innermost last. */
  public final Map<String, Place> mPlaces = new LinkedHashMap<>();
  /** The registered routes' points as latitude/longitude pairs. */
  public final Map<Long, List<double[]>> mRoutes = new HashMap<>();
  public long mLastRoute;
  /** Keyed by device and day. */
  public final Map<String, Usage> mUsage = new HashMap<>();
  /** How many stories each device has queued. */
  public final Map<String, Integer> mGenerated = new HashMap<>();
  /** The verdicts, as "key verdict". */
  public final List<String> mFeedback = new ArrayList<>();
  public final Set<String> mEvents = new HashSet<>();
  public Instant mFetchedAt = Instant.EPOCH;

  public StoryServer(int port, int freeDailySeconds, Path places) throws Exception
  {
    mFreeDailySeconds = freeDailySeconds;
    add((Map) new Json(Files.readString(places)).value(), null);
    if (!Files.exists(KEYSTORE))
    {
      Files.createDirectories(KEYSTORE.getParent());
      final int status = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
          "-genkeypair", "-alias", "story-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
          "-keystore", KEYSTORE.toString(), "-storepass", "changeit", "-keypass", "changeit")
          .inheritIO().start().waitFor();
      if (status != 0)
        throw new IOException("keytool failed: " + status);
    }
    final KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(KEYSTORE))
    {
      store.load(in, PASSWORD);
    }
    final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD);
    final SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
    mServer.createContext("/", this::handle);
    mServer.setExecutor(mExecutor);
    mServer.start();
  }

  public static StoryServer start(int port, int freeDailySeconds) throws Exception
  {
    return new StoryServer(port, freeDailySeconds, Path.of("stubs/server/places.json"));
  }

  public static void main(String[] args) throws Exception
  {
    final StoryServer server = new StoryServer(Integer.parseInt(args[0]),
        args.length > 1 ? Integer.parseInt(args[1]) : 600,
        Path.of(args.length > 2 ? args[2] : "stubs/server/places.json"));
    System.out.println(server.url());
  }

  public int port()
  {
    return mServer.getAddress().getPort();
  }

  public String url()
  {
    return "https://127.0.0.1:" + port();
  }

  public void stop()
  {
    mServer.stop(0);
    mExecutor.shutdownNow();
  }

  private void add(Map json, Place parent)
  {
    final Place place = new Place(json, parent);
    mPlaces.put(place.mKey, place);
    for (Object child : (List) json.getOrDefault("places", List.of()))
      add((Map) child, place);
  }

  // Requests //////////////////////////////////////////////////////////////////

  /** An answer with a status; thrown to end a request early. */
  public static final class Answer extends Exception
  {
    public final int mStatus;
    public final Object mBody;

    public Answer(int status, Object body)
    {
      super(null, null, false, false);
      mStatus = status;
      mBody = body;
    }
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    final String path = exchange.getRequestURI().getPath();
    final String device = exchange.getRequestHeaders().getFirst("X-Susanin-Device");
    final String offset = exchange.getRequestHeaders().getFirst("X-Susanin-UTC-Offset");
    final ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset == null ? 0 : Integer.parseInt(offset) * 60);
    final String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    Object body;
    try (exchange)
    {
      synchronized (this)
      {
        try
        {
          body = answer(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), device, zone,
              text.isBlank() ? null : new Json(text).value());
        }
        catch (Answer a)
        {
          status = a.mStatus;
          body = a.mBody;
        }
        catch (Exception e)
        {
          status = 400;
          body = object("message", "Bad request: " + e);
        }
        // Every answer to a device but the diagnostics carries its policy, as it stands after the request.
        if (body instanceof Map && device != null && !path.startsWith("/api/v1/diagnostics/"))
          ((Map) body).putAll(policy(device, zone, exchange.getRequestHeaders().getFirst("Host")));
      }
      final byte[] bytes = body instanceof byte[] ? (byte[]) body : body == null ? new byte[0] :
          (body instanceof String ? (String) body : Json.write(body)).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", body instanceof byte[] ? "audio/mpeg" :
          body instanceof String ? "text/html; charset=utf-8" : "application/json");
      exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
      exchange.getResponseBody().write(bytes);
    }
  }

  private Object answer(String method, String path, String query, String device, ZoneOffset zone, Object json)
      throws Answer
  {
    final Map request = json instanceof Map ? (Map) json : Map.of();
    final String[] parts = path.split("/");
    if (method.equals("GET") && path.equals("/subscription"))
      return "<!DOCTYPE html><title>Subscription</title><p>Subscriptions are not sold yet.</p>";
    if (method.equals("GET") && path.equals("/api/v1/diagnostics/config"))
      return object("schema_version", 1, "status", "enabled", "collection_enabled", true, "retention_days", 30,
          "max_batch_events", 100, "max_batch_bytes", 65536, "max_events_per_minute", 1000,
          "server_time", time(Instant.now(), ZoneOffset.UTC));
    if (method.equals("POST") && path.equals("/api/v1/diagnostics/events"))
      return events(request);
    if (device == null)
      throw new Answer(400, object("message", "The device is not named"));
    final Usage usage = usage(device, zone);
    final List<double[]> route = path.startsWith("/api/v1/routes/") ? mRoutes.get(Long.parseLong(parts[4])) : null;
    if (path.startsWith("/api/v1/routes/") && route == null)
      throw new Answer(404, object("message", "Route " + parts[4] + " is unknown"));

    if (method.equals("GET") && path.equals("/api/v1/policy"))
      return object();
    if (method.equals("POST") && path.equals("/api/v1/listening"))
    {
      for (Object item : (List) request.get("played"))
      {
        final Map played = (Map) item;
        final Map fragment = object("story", played.get("story"), "segment", played.get("segment"));
        // A fragment counts once a day, on the day it was played.
        if (OffsetDateTime.parse((String) played.get("at")).toLocalDate().equals(OffsetDateTime.now(zone).toLocalDate())
            && !usage.mReported.contains(fragment))
        {
          usage.mReported.add(fragment);
          usage.mUsed += ((Number) played.get("seconds")).doubleValue();
        }
      }
      return object();
    }
    if (method.equals("POST") && path.equals("/api/v1/stories/lookup"))
    {
      List<Place> places = at(((Number) request.get("latitude")).doubleValue(),
          ((Number) request.get("longitude")).doubleValue());
      // A chosen map feature starts the hierarchy at the innermost place of its name.
      for (int i = 0; i < places.size(); ++i)
        if (places.get(i).mName.equals(request.get("name")))
        {
          places = places.subList(i, places.size());
          break;
        }
      final List result = new ArrayList();
      for (Place place : places)
        result.add(ask(place, device));
      return object("places", result, "limit_reached", limitReached(device));
    }
    if (method.equals("POST") && path.equals("/api/v1/routes"))
    {
      final List<double[]> points = new ArrayList<>();
      for (Object point : (List) request.get("points"))
        points.add(new double[] {((Number) ((List) point).get(0)).doubleValue(),
                                 ((Number) ((List) point).get(1)).doubleValue()});
      mRoutes.put(++mLastRoute, points);
      throw new Answer(201, object("route_id", mLastRoute, "points", points.size()));
    }
    if (method.equals("DELETE") && route != null && parts.length == 5)
    {
      mRoutes.remove(Long.parseLong(parts[4]));
      throw new Answer(204, null);
    }
    if (method.equals("POST") && route != null && parts.length == 6 && parts[5].equals("position"))
    {
      // The stories of the places at the next points are made ahead of the user.
      final int point = ((Number) request.get("point")).intValue();
      for (double[] ahead : route.subList(Math.min(point, route.size()), Math.min(point + 20, route.size())))
        for (Place place : at(ahead[0], ahead[1]))
          ask(place, device);
      return object();
    }
    if (method.equals("GET") && route != null && parts.length == 6 && parts[5].equals("stories"))
    {
      final int from = Integer.parseInt(query.replaceAll(".*from=(\\d+).*", "$1"));
      final int count = Integer.parseInt(query.replaceAll(".*count=(\\d+).*", "$1"));
      final List stories = new ArrayList();
      for (Map.Entry<Place, Integer> entry : first(route).entrySet())
        if (entry.getValue() >= from && entry.getValue() < from + count)
          stories.add(with(ask(entry.getKey(), device), "point", entry.getValue()));
      return object("from", from, "count", count, "stories", stories, "limit_reached", limitReached(device));
    }
    if (method.equals("POST") && route != null && parts.length == 6 && parts[5].equals("prepare"))
    {
      int queued = 0;
      for (Place place : first(route).keySet())
        if (!place.mQueued && ask(place, device).get("status").equals("queued"))
          ++queued;
      throw new Answer(202, object("queued", queued, "limit_reached", limitReached(device)));
    }
    if (method.equals("POST") && parts.length == 6 && path.startsWith("/api/v1/stories/")
        && parts[5].equals("feedback"))
    {
      final Place place = story(parts[4]);
      final String verdict = (String) request.get("verdict");
      if (!Set.of("wrong_place", "boring", "mistake").contains(verdict))
        throw new Answer(400, object("message", "Unknown verdict: " + verdict));
      mFeedback.add(place.mKey + " " + verdict);
      return object();
    }
    if (method.equals("GET") && parts.length == 7 && path.startsWith("/api/v1/stories/") && parts[5].equals("audio")
        && "format=mp3".equals(query))
    {
      final Place place = story(parts[4]);
      final int segment = Integer.parseInt(parts[6]);
      if (place.mGeneratedAt == null || segment < 0 || segment >= place.mStory.size())
        throw new Answer(404, object("message", "The story has no segment " + segment));
      if (usage.mUsed >= mFreeDailySeconds)
        throw new Answer(402, object("message", "Today's free listening time is spent"));
      return silence(place.mStory.get(segment));
    }
    throw new Answer(404, object("message", "Not found: " + method + " " + path));
  }

  /** Each place of a route with the first route point that lies in it, in route order. */
  private Map<Place, Integer> first(List<double[]> route)
  {
    final Map<Place, Integer> result = new LinkedHashMap<>();
    for (int i = 0; i < route.size(); ++i)
      for (Place place : at(route.get(i)[0], route.get(i)[1]))
        result.putIfAbsent(place, i);
    return result;
  }

  /** The places that hold a point, innermost first. */
  private List<Place> at(double lat, double lon)
  {
    final List<Place> result = new ArrayList<>();
    for (Place place : mPlaces.values())
      if (place.distance(lat, lon) <= place.mRadius)
        result.add(0, place);
    return result;
  }

  /**
   * Each ask moves a story on: the first queues it (unless the device's limit is reached), a later one makes it.
   * Answers the place object.
   */
  private Map ask(Place place, String device)
  {
    if (place.mQueued && place.mGeneratedAt == null)
      place.mGeneratedAt = time(Instant.now(), ZoneOffset.UTC);
    else if (!place.mStory.isEmpty() && !place.mQueued && !limitReached(device))
    {
      place.mQueued = true;
      mGenerated.merge(device, 1, Integer::sum);
    }
    final Map result = object("place", place.mIdentity, "name", place.mName, "latitude", place.mLat,
        "longitude", place.mLon, "radius_m", place.mRadius, "status", place.status());
    if (!place.mStory.isEmpty())
      result.put("key", place.mKey);
    if (place.mGeneratedAt != null)
    {
      final List segments = new ArrayList();
      for (int i = 0; i < place.mStory.size(); ++i)
        segments.add(object("text", place.mStory.get(i), "audio", "/api/v1/stories/" + place.mKey + "/audio/" + i));
      result.putAll(object("title", place.mName, "generated_at", place.mGeneratedAt,
          "source", object("kind", "map", "links", List.of(), "notes", List.of()), "segments", segments));
    }
    return result;
  }

  private boolean limitReached(String device)
  {
    return mGenerated.getOrDefault(device, 0) >= GENERATION_LIMIT;
  }

  private Place story(String key) throws Answer
  {
    final Place place = mPlaces.get(key);
    if (place == null || place.mStory.isEmpty())
      throw new Answer(404, object("message", "There is no story " + key));
    return place;
  }

  private Usage usage(String device, ZoneOffset zone)
  {
    return mUsage.computeIfAbsent(device + " " + OffsetDateTime.now(zone).toLocalDate(), k -> new Usage());
  }

  /** The policy of a device, as every answer but the diagnostics carries it. */
  private Map policy(String device, ZoneOffset zone, String host)
  {
    // Each answer is fetched later than the previous one, so the app takes it as the newer policy.
    final Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    mFetchedAt = now.isAfter(mFetchedAt) ? now : mFetchedAt.plusMillis(1);
    final Usage usage = usage(device, zone);
    final LocalDate today = OffsetDateTime.now(zone).toLocalDate();
    final String account = sha256(device);
    final Map policy = object("schema_version", 2, "version", 1, "mode", "paid",
        "limited_platforms", List.of("android"), "free_daily_seconds", mFreeDailySeconds,
        "account_generation_limit", 100, "subscriber_generation_limit", 1000, "free_generation_limit", GENERATION_LIMIT,
        "offline_validity_s", 86400, "fetched_at", time(mFetchedAt, zone),
        "valid_until", time(mFetchedAt.plus(1, ChronoUnit.DAYS), zone));
    final Map allowance = object("limited", true, "limit_s", mFreeDailySeconds, "used_s", usage.mUsed,
        "resets_at", time(today.plusDays(1).atStartOfDay(zone).toInstant(), zone), "reported", usage.mReported,
        "subscribed", false, "subscription_until", null);
    final Map generation = object("limit", GENERATION_LIMIT, "used", mGenerated.getOrDefault(device, 0));
    final Map web = object("schema_version", 1, "status", "placeholder", "public_reference", account,
        "url", "https://" + host + "/subscription?account=" + account);
    return object("policy", policy, "allowance", allowance, "generation", generation, "web_subscription", web);
  }

  private Map events(Map request) throws Answer
  {
    if (!Long.valueOf(1).equals(request.get("schema_version")) || !(request.get("events") instanceof List))
      throw new Answer(400, object("message", "Unsupported diagnostics batch"));
    final List<String> accepted = new ArrayList<>(), duplicates = new ArrayList<>();
    for (Object event : (List) request.get("events"))
    {
      final String id = (String) ((Map) event).get("event_id");
      (mEvents.add(id) ? accepted : duplicates).add(id);
    }
    return object("schema_version", 1, "status", "accepted", "server_time", time(Instant.now(), ZoneOffset.UTC),
        "accepted_event_ids", accepted, "duplicate_event_ids", duplicates);
  }

  // Audio ///////////////////////////////////////////////////////////////////////

  /**
   * MPEG-1 Layer III silence, mono 48 kHz at 32 kbit/s: frames of 96 bytes and 24 ms whose side information is
   * all zero, so they decode to nothing. About 15 characters of text take a second to speak.
   */
  public static byte[] silence(String text)
  {
    final int frames = Math.max(1, text.length() * 1000 / 15 / 24);
    final byte[] audio = new byte[frames * 96];
    for (int i = 0; i < audio.length; i += 96)
    {
      audio[i] = (byte) 0xFF;
      audio[i + 1] = (byte) 0xFB;
      audio[i + 2] = (byte) 0x14;
      audio[i + 3] = (byte) 0xC4;
    }
    return audio;
  }

  // JSON //////////////////////////////////////////////////////////////////////

  public static String sha256(String text)
  {
    try
    {
      final StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
        hex.append(String.format("%02x", b));
      return hex.toString();
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  public static String time(Instant instant, ZoneOffset zone)
  {
    return DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSxxx").format(instant.atOffset(zone));
  }

  public static Map object(Object... pairs)
  {
    final Map result = new LinkedHashMap();
    for (int i = 0; i < pairs.length; i += 2)
      result.put(pairs[i], pairs[i + 1]);
    return result;
  }

  public static Map with(Map object, String name, Object value)
  {
    object.put(name, value);
    return object;
  }

  /** A JSON reader: objects as maps, arrays as lists, integers as Long, other numbers as Double. */
  public static final class Json
  {
    public final String mText;
    public int mAt;

    public Json(String text)
    {
      mText = text;
    }

    public Object value()
    {
      final char c = skip();
      if (c == '{')
      {
        final Map result = new LinkedHashMap();
        ++mAt;
        while (skip() != '}')
        {
          final Object name = value();
          expect(':');
          result.put(name, value());
          if (skip() == ',')
            ++mAt;
        }
        ++mAt;
        return result;
      }
      if (c == '[')
      {
        final List result = new ArrayList();
        ++mAt;
        while (skip() != ']')
        {
          result.add(value());
          if (skip() == ',')
            ++mAt;
        }
        ++mAt;
        return result;
      }
      if (c == '"')
      {
        final StringBuilder result = new StringBuilder();
        for (char d = mText.charAt(++mAt); d != '"'; d = mText.charAt(++mAt))
        {
          if (d == '\\')
          {
            d = mText.charAt(++mAt);
            final int escape = "bfnrt".indexOf(d);
            if (d == 'u')
            {
              d = (char) Integer.parseInt(mText.substring(mAt + 1, mAt + 5), 16);
              mAt += 4;
            }
            else if (escape >= 0)
              d = "\b\f\n\r\t".charAt(escape);
          }
          result.append(d);
        }
        ++mAt;
        return result.toString();
      }
      for (String word : List.of("true", "false", "null"))
        if (mText.startsWith(word, mAt))
        {
          mAt += word.length();
          return word.equals("null") ? null : Boolean.valueOf(word);
        }
      final int start = mAt;
      while (mAt < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mAt)) >= 0)
        ++mAt;
      final String number = mText.substring(start, mAt);
      return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
    }

    private char skip()
    {
      while (Character.isWhitespace(mText.charAt(mAt)))
        ++mAt;
      return mText.charAt(mAt);
    }

    private void expect(char c)
    {
      if (skip() != c)
        throw new IllegalArgumentException("'" + c + "' expected at " + mAt);
      ++mAt;
    }

    public static String write(Object value)
    {
      if (value instanceof Map)
      {
        final StringBuilder result = new StringBuilder("{");
        for (Map.Entry entry : ((Map<?, ?>) value).entrySet())
          result.append(result.length() > 1 ? "," : "").append(write(entry.getKey())).append(':')
              .append(write(entry.getValue()));
        return result.append('}').toString();
      }
      if (value instanceof List)
      {
        final StringBuilder result = new StringBuilder("[");
        for (Object item : (List) value)
          result.append(result.length() > 1 ? "," : "").append(write(item));
        return result.append(']').toString();
      }
      if (value instanceof String)
      {
        final StringBuilder result = new StringBuilder("\"");
        for (char c : ((String) value).toCharArray())
          result.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
        return result.append('"').toString();
      }
      return String.valueOf(value);
    }
  }
}
