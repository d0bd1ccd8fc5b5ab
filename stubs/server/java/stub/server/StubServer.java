// Stand-in for the app's backend server (HTTP side), used only for runs and tests here.
package stub.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the backend on one loopback origin: {@code /api/v1/*},
 * {@code /api/v2/*} (loopj and Retrofit paths), {@code /web/reset/}, {@code /latest-version.json},
 * {@code /maps/...} (a placeholder for static map pictures) and any other {@code /<bucket>/<key>} as
 * an in-memory S3-style object store. State lives in the
 * instance; requests are served one at a time under the store's lock.
 */
public final class StubServer {
  private final Store store = new Store();
  private final Api api = new Api(store);
  private final HttpServer http;
  private final ExecutorService pool;

  private StubServer(int port) throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    pool = Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "stub-server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(pool);
    http.createContext("/", this::serve);
  }

  /** Starts a server on 127.0.0.1; port 0 picks any free port. */
  public static StubServer start(int port) {
    try {
      StubServer s = new StubServer(port);
      s.http.start();
      return s;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getPort() { return http.getAddress().getPort(); }

  /** The origin, e.g. {@code http://127.0.0.1:8080}; the API is under {@code /api/}. */
  public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

  public void stop() {
    http.stop(0);
    pool.shutdownNow();
  }

  /** Takes the pushes queued for a user (GCM data: every value a string), oldest first. */
  public List<Map<String, String>> takePushes(String userId) {
    synchronized (store) {
      return store.takePushes(userId);
    }
  }

  /** The GCM registration ids the server holds for a user (those it would push to). */
  public List<String> gcmIds(String userId) {
    synchronized (store) {
      Store.User u = store.users.get(userId);
      return u == null ? new ArrayList<>() : new ArrayList<>(u.gcmIds);
    }
  }

  /** The reset token made by the last {@code POST /web/reset/} for this email, or null. */
  public String resetToken(String email) {
    synchronized (store) {
      Store.User u = store.byEmail(email);
      return u == null ? null : u.resetToken;
    }
  }

  /** What {@code /latest-version.json} answers; forced also makes older clients' login fail with 412. */
  public void setVersions(int latest, int forced) {
    synchronized (store) {
      store.latestVersion = latest;
      store.forcedVersion = forced;
    }
  }

  public static void main(String[] args) {
    StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println(s.getBaseUrl());
  }

  // ---- HTTP

  /** A static map is not rendered here: every one is the same plain placeholder picture. */
  private static final byte[] MAP_IMAGE = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mM48ewkSYhhVMOohuGrAQByqncfwZt6yAAAAABJRU5ErkJggg==");

  private void serve(HttpExchange x) throws IOException {
    try {
      String method = x.getRequestMethod().toUpperCase();
      byte[] body = x.getRequestBody().readAllBytes();
      List<String> seg = new ArrayList<>();
      for (String part : x.getRequestURI().getRawPath().split("/")) {
        if (!part.isEmpty()) seg.add(URLDecoder.decode(part, UTF_8));
      }
      boolean isApi = !seg.isEmpty() && (seg.get(0).equals("api") || seg.get(0).equals("latest-version.json")
          || seg.size() == 2 && seg.get(0).equals("web") && seg.get(1).equals("reset"));
      if (!seg.isEmpty() && seg.get(0).equals("maps")) { send(x, 200, MAP_IMAGE, "image/png"); return; }
      if (!isApi) { s3(x, method, body); return; }
      if (seg.get(0).equals("api")) seg.remove(0);
      Map<String, String> p = new LinkedHashMap<>();
      form(x.getRequestURI().getRawQuery(), p);
      String type = x.getRequestHeaders().getFirst("Content-Type");
      if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
        form(new String(body, UTF_8), p);
      }
      Api.Req q = new Api.Req(method, seg, p, sessionId(x));
      Api.Res r = api.handle(q);
      if (q.setSid != null) {
        x.getResponseHeaders().add("Set-Cookie", "connect.sid=" + q.setSid + "; Path=/; HttpOnly");
      } else if (q.clearSid) {
        x.getResponseHeaders().add("Set-Cookie", "connect.sid=; Path=/; Max-Age=0");
      }
      send(x, r.status, r.body == null ? null : r.body.toString().getBytes(UTF_8), "application/json; charset=utf-8");
    } catch (RuntimeException e) {
      JsonObject err = Json.obj("error", String.valueOf(e), "code", -1);
      send(x, 500, err.toString().getBytes(UTF_8), "application/json; charset=utf-8");
    } finally {
      x.close();
    }
  }

  private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
    if (type != null) x.getResponseHeaders().set("Content-Type", type);
    if (body == null || status == 204) { x.sendResponseHeaders(status, -1); return; }
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = x.getResponseBody()) {
      out.write(body);
    }
  }

  /** Parses a query string or form body; bracket and dotted keys stay literal ("device[gcmId]"). */
  private static void form(String text, Map<String, String> into) {
    if (text == null || text.isEmpty()) return;
    for (String pair : text.split("&")) {
      if (!pair.isEmpty()) {
        int eq = pair.indexOf('=');
        String k = eq < 0 ? pair : pair.substring(0, eq);
        String v = eq < 0 ? "" : pair.substring(eq + 1);
        into.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
      }
    }
  }

  /** The connect.sid value from Cookie headers, read leniently (a stray "; domain=..." is ignored). */
  private static String sessionId(HttpExchange x) {
    List<String> headers = x.getRequestHeaders().get("Cookie");
    if (headers != null) {
      for (String h : headers) {
        for (String c : h.split("[;,]")) {
          String t = c.trim();
          if (t.startsWith("connect.sid=")) return t.substring("connect.sid=".length()).replace("\"", "");
        }
      }
    }
    return null;
  }

  // ---- S3-style object store

  /** PUT stores the bytes (answering their MD5 as ETag, as the upload client checks); GET returns them. */
  private void s3(HttpExchange x, String method, byte[] body) throws IOException {
    String key = x.getRequestURI().getPath().replaceAll("/{2,}", "/");
    Store.Blob b = null;
    synchronized (store) {
      // Only a PUT below a bucket is stored. A bare /bucket PUT gets 404 NoSuchKey here, while S3
      // would create the bucket. No request signature is checked, unlike S3, which answers 403 to
      // a missing or wrong one.
      if (method.equals("PUT") && key.indexOf('/', 1) > 0 && !key.endsWith("/")) {
        String sha = x.getRequestHeaders().getFirst("x-amz-content-sha256");
        b = new Store.Blob();
        // Chunk signatures are dropped unchecked, unlike S3, which verifies each one.
        b.data = sha != null && sha.startsWith("STREAMING-") ? unchunk(body) : body;
        b.type = x.getRequestHeaders().getFirst("Content-Type");
        b.etag = "\"" + md5(b.data) + "\"";
        store.blobs.put(key, b);
      } else if (method.equals("GET")) {
        b = store.blobs.get(key);
      }
    }
    if (b == null) {
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code></Error>";
      send(x, 404, xml.getBytes(UTF_8), "application/xml");
      return;
    }
    exactHeader(x.getResponseHeaders(), "ETag", b.etag);
    if (method.equals("PUT")) send(x, 200, null, null);
    else send(x, 200, b.data, b.type == null ? "application/octet-stream" : b.type);
  }

  /**
   * Sets a header under its exact spelling, as S3 sends it ("ETag"): the upload client looks it up
   * case-sensitively, and {@link Headers} would send "Etag". Its own map is written through Unsafe,
   * which needs no module opening.
   */
  private static void exactHeader(Headers headers, String name, String value) {
    try {
      Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      theUnsafe.setAccessible(true);
      sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
      @SuppressWarnings("unchecked")
      Map<String, List<String>> map = (Map<String, List<String>>) unsafe.getObject(headers,
          unsafe.objectFieldOffset(Headers.class.getDeclaredField("map")));
      map.put(name, new ArrayList<>(List.of(value)));
    } catch (ReflectiveOperationException e) {
      headers.set(name, value);
    }
  }

  /** Decodes a chunk-signed streaming upload ("size;chunk-signature=...\r\n data \r\n" ... "0;...\r\n\r\n"). */
  private static byte[] unchunk(byte[] in) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int i = 0;
    while (i < in.length) {
      int eol = i;
      while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
      String head = new String(in, i, eol - i, UTF_8);
      int size = Integer.parseInt(head.split(";")[0].trim(), 16);
      if (size == 0) break;
      out.write(in, eol + 2, size);
      i = eol + 2 + size + 2;
    }
    return out.toByteArray();
  }

  private static String md5(byte[] data) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
