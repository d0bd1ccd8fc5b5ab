// Stand-in for the app's backend server (JSON helpers), used only for runs and tests here.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Small helpers over Gson's tree model; dates go out as ISO with milliseconds and a literal Z. */
final class Json {
  private static final DateTimeFormatter ISO =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private Json() {
  }

  static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

  /** Builds an object from key/value pairs; null values are left out (never sent as null). */
  static JsonObject obj(Object... kv) {
    JsonObject o = new JsonObject();
    for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
    return o;
  }

  static void put(JsonObject o, String key, Object v) {
    if (v == null) {
      o.remove(key);
    } else if (v instanceof JsonElement) {
      o.add(key, (JsonElement) v);
    } else if (v instanceof Number) {
      o.addProperty(key, (Number) v);
    } else if (v instanceof Boolean) {
      o.addProperty(key, (Boolean) v);
    } else {
      o.addProperty(key, v.toString());
    }
  }

  static JsonArray arr(Iterable<? extends JsonElement> items) {
    JsonArray a = new JsonArray();
    for (JsonElement e : items) a.add(e);
    return a;
  }

  /** Maps the items that pass the filter into an array. */
  static <T> JsonArray map(Iterable<T> items, Predicate<T> keep, Function<T, ? extends JsonElement> f) {
    JsonArray a = new JsonArray();
    for (T t : items) if (keep.test(t)) a.add(f.apply(t));
    return a;
  }

  static JsonArray strings(Iterable<String> items) {
    JsonArray a = new JsonArray();
    for (String s : items) a.add(new JsonPrimitive(s));
    return a;
  }

  /** Parses JSON text; null when absent or malformed. */
  static JsonElement parse(String text) {
    if (text == null || text.trim().isEmpty()) return null;
    try {
      return new JsonParser().parse(text);
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Reads a JSON array of strings such as {@code ["a","b"]}; null when it is not one. */
  static List<String> stringList(String text) {
    JsonElement e = parse(text);
    if (e == null || !e.isJsonArray()) return null;
    List<String> out = new ArrayList<>();
    for (JsonElement x : e.getAsJsonArray()) {
      if (!x.isJsonPrimitive()) return null;
      out.add(x.getAsString());
    }
    return out;
  }
}
