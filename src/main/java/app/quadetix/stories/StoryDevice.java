/*
 * Derives the device's identity for the story server by hashing with SHA-256 into lowercase hex,
 * and builds request headers from the build properties. id(Context) reads the Android ID and
 * returns null, after logging, when it is empty; otherwise id(androidId, packageName) hashes the
 * two joined by a slash, so one device yields a different id for each package. accountKey hashes
 * its value alone.
 */
package app.quadetix.stories;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.quadetix.sdk.stories.StoryLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's identity for the story server: a hash of the Android ID and the
 * package name.
 */
public abstract class StoryDevice
{
  public static String id(String androidId, String packageName)
  {
    return sha256Hex(androidId + "/" + packageName);
  }

  public static String accountKey(String value)
  {
    return sha256Hex(value);
  }

  public static String sha256Hex(String input)
  {
    try
    {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
      // Each digest byte becomes two hex digits, so the 32-byte digest gives a 64-character
      // string.
      final StringBuilder hex = new StringBuilder(bytes.length * 2);
      for (byte b : bytes)
      {
        // High nibble first; the mask drops the sign bits that the arithmetic shift copies in, so
        // byte 0xA3 (-93) gives 'a' and then '3'.
        hex.append(Character.forDigit((b >> 4) & 0xF, 16));
        hex.append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e); // mandatory for every Android device
    }
  }

  @Nullable
  public static String id(Context context)
  {
    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (!TextUtils.isEmpty(androidId))
      return id(androidId, context.getPackageName());
    StoryLog.log("The device has no ANDROID_ID: the story server cannot know it");
    return null;
  }

  // Headers describing the device and the app for the story server.
  public static Map headers()
  {
    Map headers = new HashMap<>();
    headers.put("X-Susanin-Platform", "android");
    headers.put("X-Susanin-Device-Model", Build.MANUFACTURER + " " + Build.MODEL);
    headers.put("X-Susanin-System", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
    headers.put("X-Susanin-App-Version", "0.1.0 (7889)");
    return headers;
  }
}
