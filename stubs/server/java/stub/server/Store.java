// Stand-in for the app's backend server (state kept in memory), used only for runs and tests here.
package stub.server;

import static stub.server.Json.iso;
import static stub.server.Json.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.security.SecureRandom;
import java.util.*;

/**
 * All state of one server instance and the work behind each endpoint. Not thread-safe by itself:
 * callers hold the instance's lock (see {@link Api#handle}).
 */
final class Store {
  static final int MAX_MEMBERS = 20;
  static final int PAGE = 100;

  /** An error answer: HTTP status, message and the body's "code". */
  static final class Fail extends RuntimeException {
    final int status, code;
    Fail(int status, String message, int code) { super(message); this.status = status; this.code = code; }
    Fail(int status, String message) { this(status, message, -1); }
  }

  static final class User {
    String id, email, password, firstName, lastName, photo, avatars, resetToken;
    long created, updated;
    JsonObject location;
    final Map<String, JsonObject> clients = new LinkedHashMap<>(); // by device id
    final Set<String> gcmIds = new LinkedHashSet<>();
  }

  static final class Member {
    final String uid;
    boolean loc = true, rem = true, frozen;
    long created, updated;
    Member(String uid, long t) { this.uid = uid; created = updated = t; }
  }

  static final class Group {
    String id, name, admin;
    int type;
    long created, updated;
    final Map<String, Member> members = new LinkedHashMap<>();
  }

  static final class Chat {
    String id, gid, uid;
    List<String> parts; // empty = the group's "everyone" chat
    long created, updated;
    final List<JsonObject> msgs = new ArrayList<>();
  }

  static final class Reminder {
    String id, gid, uid, editedBy;
    long created, updated;
    final Map<String, String> f = new HashMap<>(); // form fields as sent
  }

  static final class Invite { String id, gid, email, firstName, by; long created, updated; }
  static final class Place { String id, uid, label; double lat, lon; long updated; }
  static final class Move { String uid; long hour, updated; double total, walking; }
  static final class Blob { byte[] data; String type, etag; }

  /** Reminder form fields kept as sent (absent on an edit = unchanged). */
  private static final List<String> R_FIELDS = Arrays.asList("title", "assignedTo", "mediaUri",
      "mediaType", "additionalMetadata", "dueDate", "reminderPopupInterval", "recurrenceData",
      "completedDate", "completedBy", "location.lat", "location.lon", "locationInfo",
      "correlationId", "participants", "isExpired", "timezoneOffset");

  final Map<String, User> users = new LinkedHashMap<>();
  final Map<String, String> sessions = new HashMap<>();
  final Map<String, Group> groups = new LinkedHashMap<>();
  final Map<String, Invite> invites = new LinkedHashMap<>();
  final Map<String, Chat> chats = new LinkedHashMap<>();
  final Map<String, Reminder> reminders = new LinkedHashMap<>();
  final Map<String, Place> places = new LinkedHashMap<>();
  final Map<String, Move> moves = new LinkedHashMap<>();
  final Map<String, List<JsonObject>> feed = new HashMap<>();
  final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
  final Map<String, Blob> blobs = new HashMap<>();
  int latestVersion, forcedVersion;
  private long clock, seq;
  private final SecureRandom rnd = new SecureRandom();

  // ---- basics

  /** Epoch ms, strictly increasing so "after" filters never miss a change. */
  long now() {
    clock = Math.max(System.currentTimeMillis(), clock + 1);
    return clock;
  }

  private String newId(String prefix) {
    return prefix + Long.toHexString(System.currentTimeMillis() / 1000) + String.format("%06x", ++seq);
  }

  String token() {
    byte[] b = new byte[18];
    rnd.nextBytes(b);
    StringBuilder sb = new StringBuilder();
    for (byte x : b) sb.append(String.format("%02x", x));
    return sb.toString();
  }

  static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

  static String blankToNull(String s) { return empty(s) ? null : s.trim(); }

  static Double num(String s) {
    try {
      return empty(s) ? null : Double.valueOf(s.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  static Long lng(String s) {
    Double d = num(s);
    return d == null ? null : d.longValue();
  }

  /** Answers the password if it has 8+ characters with a letter and a digit, else fails with 422. */
  static String strong(String pw) {
    if (pw != null && pw.length() >= 8 && pw.matches(".*[A-Za-z].*") && pw.matches(".*[0-9].*")) return pw;
    throw new Fail(422, "The password needs at least 8 characters with a letter and a digit");
  }

  static boolean emailOk(String e) { return e != null && e.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"); }

  // ---- pushes and the activity feed

  /** Queues a push (GCM data message, every value a string) for a user. */
  void push(String to, String type, String gid, String nid, String... kv) {
    if (to == null || !users.containsKey(to)) return;
    Map<String, String> m = new LinkedHashMap<>();
    m.put("type", type);
    if (gid != null) m.put("gid", gid);
    if (nid != null) m.put("nid", nid);
    for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
    List<Map<String, String>> box = outbox.computeIfAbsent(to, k -> new ArrayList<>());
    box.add(m);
    if (box.size() > 500) box.remove(0);
  }

  List<Map<String, String>> takePushes(String uid) {
    List<Map<String, String>> box = outbox.remove(uid);
    return box == null ? new ArrayList<>() : box;
  }

  /** Records one feed item for every recipient but the actor; returns its id (the push nid). */
  private String event(String gid, User actor, String type, JsonObject data, Collection<String> to) {
    long t = now();
    String nid = newId("n");
    JsonObject item = obj("_id", nid, "user", actor.id, "group", gid, "type", type,
        "createdAt", iso(t), "read", false, "updatedAt", iso(t), "data", data);
    for (String uid : new LinkedHashSet<>(to)) {
      if (!uid.equals(actor.id) && users.containsKey(uid)) {
        List<JsonObject> list = feed.computeIfAbsent(uid, k -> new ArrayList<>());
        list.add(item);
        if (list.size() > 200) list.remove(0);
      }
    }
    return nid;
  }

  JsonArray feedOf(User me) {
    List<JsonObject> list = new ArrayList<>(feed.getOrDefault(me.id, new ArrayList<>()));
    list.removeIf(i -> !groups.containsKey(i.get("group").getAsString()));
    return Json.arr(list);
  }

  // ---- accounts

  User byEmail(String email) {
    for (User u : users.values()) if (email != null && u.email.equalsIgnoreCase(email.trim())) return u;
    return null;
  }

  User userOf(String sid) {
    String uid = sid == null ? null : sessions.get(sid);
    return uid == null ? null : users.get(uid);
  }

  User me(String sid) {
    User u = userOf(sid);
    if (u == null) throw new Fail(401, "No live session");
    return u;
  }

  String newSession(User u) {
    String sid = token();
    sessions.put(sid, u.id);
    return sid;
  }

  boolean loggedIn(String uid) { return sessions.containsValue(uid); }

  User signup(Map<String, String> p) {
    String email = blankToNull(p.get("email"));
    String first = blankToNull(p.get("firstName"));
    if (first == null || !emailOk(email)) throw new Fail(422, "A first name and a valid email are required");
    strong(p.get("password"));
    if (byEmail(email) != null) throw new Fail(409, "A user with this email already exists", 100);
    checkVersion(p);
    User u = new User();
    u.id = newId("u");
    u.email = email;
    u.password = p.get("password");
    u.firstName = first;
    u.lastName = blankToNull(p.get("lastName"));
    u.photo = blankToNull(p.get("profilePhotoUri"));
    u.created = u.updated = now();
    users.put(u.id, u);
    device(u, p);
    return u;
  }

  User login(Map<String, String> p) {
    User u = byEmail(p.get("email"));
    if (u == null) throw new Fail(404, "No user with this email");
    if (!u.password.equals(p.get("password"))) throw new Fail(401, "Incorrect password");
    checkVersion(p);
    for (Group g : groupsOf(u.id)) {
      if (g.members.get(u.id).frozen) throw new Fail(403, "This account is frozen");
    }
    device(u, p);
    return u;
  }

  private void checkVersion(Map<String, String> p) {
    Long v = lng(p.get("device[clientVersion]"));
    if (v != null && v < forcedVersion) throw new Fail(412, "Please upgrade the app", 400);
  }

  /** Records the client, GCM id and initial location sent as device[...] fields. */
  private void device(User u, Map<String, String> p) {
    String dev = p.getOrDefault("device[deviceId]", "unknown_device");
    if (p.containsKey("device[clientType]")) {
      u.clients.put(dev, obj("type", p.get("device[clientType]"), "version", p.get("device[clientVersion]")));
    }
    if (!empty(p.get("device[gcmId]"))) u.gcmIds.add(p.get("device[gcmId]"));
    String l = "device[location]";
    Double lat = num(p.get(l + "[lat]")), lon = num(p.get(l + "[lon]"));
    if (lat != null && lon != null) {
      Long at = lng(p.get(l + "[updatedAt]"));
      locate(u, lat, lon, num(p.get(l + "[acc]")), num(p.get(l + "[altitude]")), num(p.get(l + "[bearing]")),
          num(p.get(l + "[speed]")), dev, num(p.get("device[battery]")), at == null ? now() : at);
    }
    u.updated = now();
  }

  private void locate(User u, double lat, double lon, Double acc, Double alt, Double bearing, Double speed,
      String dev, Double battery, long at) {
    u.location = obj("lat", lat, "lon", lon, "acc", acc, "altitude", alt, "bearing", bearing, "speed", speed,
        "deviceId", dev, "battery", battery, "updatedAt", iso(at));
    u.updated = now();
  }

  void logout(String sid, Map<String, String> p) {
    User u = me(sid);
    sessions.remove(sid);
    if (p.get("gcmId") != null) u.gcmIds.remove(p.get("gcmId"));
  }

  void changePassword(User u, Map<String, String> p) {
    if (!u.password.equals(p.get("oldPassword"))) throw new Fail(422, "The old password is not correct");
    u.password = strong(p.get("password"));
  }

  /** POST /web/reset/: with an email, starts a reset; with a token and password, finishes it. */
  void reset(Map<String, String> p) {
    if (p.get("token") != null) {
      for (User u : users.values()) {
        if (p.get("token").equals(u.resetToken)) {
          u.password = strong(p.get("password"));
          u.resetToken = null;
          sessions.values().removeIf(u.id::equals);
          return;
        }
      }
      throw new Fail(404, "Unknown or used reset token");
    }
    User u = byEmail(p.get("email"));
    if (u == null) throw new Fail(404, "No user with this email");
    u.resetToken = token();
  }

  JsonObject editProfile(User u, Map<String, String> p) {
    if (!empty(p.get("firstName"))) u.firstName = p.get("firstName").trim();
    if (p.containsKey("lastName")) u.lastName = blankToNull(p.get("lastName"));
    if (p.containsKey("profilePhotoUri")) u.photo = blankToNull(p.get("profilePhotoUri"));
    if (p.containsKey("avatars")) u.avatars = blankToNull(p.get("avatars"));
    u.updated = now();
    return userJson(u, u);
  }

  void addGcm(User u, String regId) { u.gcmIds.add(regId); }

  void dropGcm(User u, String regId) {
    for (User x : u == null ? users.values() : List.of(u)) x.gcmIds.remove(regId);
  }

  // ---- users and locations

  List<Group> groupsOf(String uid) {
    List<Group> out = new ArrayList<>();
    for (Group g : groups.values()) if (g.members.containsKey(uid)) out.add(g);
    return out;
  }

  /** The caller and every member of the caller's groups. */
  Set<String> peers(String uid) {
    Set<String> out = new LinkedHashSet<>();
    out.add(uid);
    for (Group g : groupsOf(uid)) out.addAll(g.members.keySet());
    return out;
  }

  private boolean sharesLocationWith(User u, String viewer) {
    for (Group g : groupsOf(u.id)) if (g.members.containsKey(viewer) && g.members.get(u.id).loc) return true;
    return u.id.equals(viewer);
  }

  JsonObject userJson(User u, User viewer) {
    JsonArray clients = Json.arr(u.clients.values());
    return obj("_id", u.id, "firstName", u.firstName, "lastName", u.lastName, "email", u.email,
        "profilePhotoUri", u.photo, "avatars", u.avatars, "clients", clients.toString(),
        "location", sharesLocationWith(u, viewer.id) ? u.location : null,
        "createdAt", iso(u.created), "updatedAt", iso(u.updated));
  }

  private JsonObject userRef(User u) {
    return obj("_id", u.id, "firstName", u.firstName, "lastName", u.lastName);
  }

  JsonArray usersFor(User me) {
    return Json.map(peers(me.id), uid -> true, uid -> userJson(users.get(uid), me));
  }

  /** PUT v1/profile/location; answers the stored location (with its updatedAt). */
  JsonObject uploadLocation(User u, Map<String, String> p) {
    Double lat = num(p.get("lat")), lon = num(p.get("lon")), battery = num(p.get("batteryLevel"));
    Long age = lng(p.get("age"));
    long at = now() - (age == null ? 0 : Math.max(0, age));
    String dev = p.get("deviceId");
    if (dev == null) {
      dev = u.location != null && u.location.has("deviceId") ? u.location.get("deviceId").getAsString() : "unknown_device";
    }
    if (lat != null && lon != null) {
      locate(u, lat, lon, num(p.get("accuracy")), num(p.get("altitude")), num(p.get("bearing")),
          num(p.get("speed")), dev, battery, at);
    } else if (u.location != null && battery != null) {
      u.location.addProperty("battery", battery);
      u.updated = now();
    }
    if (u.location == null) return obj("updatedAt", iso(now()));
    String req = p.get("requesterId");
    if (req != null && peers(u.id).contains(req)) {
      push(req, "LOCATION_UPDATE", null, null, "reporterId", u.id, "lat", u.location.get("lat").toString(),
          "lon", u.location.get("lon").toString(), "updatedAt", String.valueOf(at));
    }
    return Json.parse(u.location.toString()).getAsJsonObject();
  }

  /** POST v2/users/{uid}/location/request. */
  void requestLocation(User me, String uid, String gid) {
    Group g = group(gid, me);
    Member m = g.members.get(uid);
    if (m == null) throw new Fail(404, "No such member in this group");
    if (!m.loc) throw new Fail(403, "This member does not share a location", 300);
    if (!loggedIn(uid)) throw new Fail(400, "This member is logged out", 301);
    push(uid, "LOCATION_REQUEST", gid, null, "requesterId", me.id);
  }

  void requestAllLocations(User me) {
    for (String uid : peers(me.id)) {
      if (!uid.equals(me.id) && sharesLocationWith(users.get(uid), me.id) && loggedIn(uid)) {
        push(uid, "LOCATION_REQUEST", null, null, "requesterId", me.id);
      }
    }
  }

  /** POST v1/profile/userData: hourly movement summaries feed v2 movements. */
  void movementSummary(User u, Map<String, String> p) {
    JsonElement e = Json.parse(p.get("hourlyMovement"));
    if (e == null || !e.isJsonObject()) throw new Fail(400, "hourlyMovement must be a JSON object");
    JsonElement data = e.getAsJsonObject().get("data");
    if (data == null || !data.isJsonArray()) return;
    long t = now();
    for (JsonElement x : data.getAsJsonArray()) {
      JsonObject o = x.getAsJsonObject();
      if (!o.has("startTime")) continue;
      Move m = new Move();
      m.uid = u.id;
      m.hour = o.get("startTime").getAsLong();
      m.total = o.has("distance") ? o.get("distance").getAsDouble() : 0;
      m.walking = o.has("walkingDuration") ? o.get("walkingDuration").getAsDouble() : 0;
      m.updated = t;
      moves.put(u.id + "|" + m.hour, m);
    }
  }

  JsonArray movements(User me, Long after) {
    Set<String> peers = peers(me.id);
    List<Move> list = new ArrayList<>();
    for (Move m : moves.values()) {
      if (peers.contains(m.uid) && (after == null || m.updated >= after)) list.add(m);
    }
    list.sort(Comparator.comparingLong(m -> m.hour));
    return Json.map(list, m -> true,
        m -> obj("uid", m.uid, "hour", m.hour, "total", m.total, "walkingDurationTotal", m.walking));
  }

  /** Debug GET v1/profile/currentWeekWalkingDuration: walking ms per member since Monday (UTC). */
  JsonArray weekWalking(User me) {
    long day = 86_400_000L, t = now();
    long weekStart = t - Math.floorMod(t + 3 * day, 7 * day); // epoch day 0 was a Thursday
    JsonArray a = new JsonArray();
    for (String uid : peers(me.id)) {
      long sum = 0;
      for (Move m : moves.values()) {
        sum += m.uid.equals(uid) && m.hour >= weekStart ? (long) m.walking : 0;
      }
      a.add(obj("email", users.get(uid).email, "walkingDuration", sum));
    }
    return a;
  }

  // ---- places (v1)

  private JsonObject placeJson(Place pl) {
    JsonArray loc = new JsonArray();
    loc.add(new JsonPrimitive(pl.lon));
    loc.add(new JsonPrimitive(pl.lat));
    return obj("_id", pl.id, "uid", pl.uid, "label", pl.label, "loc", loc, "isDeleted", false,
        "updatedAt", iso(pl.updated));
  }

  JsonArray places(User me) {
    Set<String> peers = peers(me.id);
    return Json.map(places.values(), pl -> peers.contains(pl.uid), this::placeJson);
  }

  private Place place(User me, String id) {
    Place pl = places.get(id);
    if (pl == null || !peers(me.id).contains(pl.uid)) throw new Fail(404, "No such place");
    return pl;
  }

  JsonObject savePlace(User me, String id, Map<String, String> p) {
    Place pl = id == null ? new Place() : place(me, id);
    Double lat = num(p.get("lat")), lon = num(p.get("lon"));
    if (id == null) {
      if (lat == null || lon == null) throw new Fail(422, "lat and lon are required");
      pl.id = newId("p");
      pl.uid = me.id;
      places.put(pl.id, pl);
    }
    String uid = p.get("uid");
    if (uid != null && peers(me.id).contains(uid)) pl.uid = uid;
    if (lat != null && lon != null) { pl.lat = lat; pl.lon = lon; }
    if (p.containsKey("label") || pl.label == null) pl.label = p.getOrDefault("label", "");
    pl.updated = now();
    return placeJson(pl);
  }

  void deletePlace(User me, String id) { places.remove(place(me, id).id); }

  // ---- groups

  Group group(String gid, User me) {
    Group g = gid == null ? null : groups.get(gid);
    if (g == null) throw new Fail(404, "No such group");
    if (!g.members.containsKey(me.id)) throw new Fail(403, "Not a member of this group");
    return g;
  }

  private static void admin(Group g, User me) {
    if (!me.id.equals(g.admin)) throw new Fail(403, "Only the group's admin may do this");
  }

  private JsonObject memberJson(Group g, Member m) {
    int open = 0, done = 0;
    for (Reminder r : reminders.values()) {
      if (r.gid.equals(g.id) && m.uid.equals(r.f.get("assignedTo"))) {
        if (r.f.containsKey("completedDate")) done++;
        else if (!"true".equals(r.f.get("isExpired"))) open++;
      }
    }
    return obj("_id", m.uid, "isSharingLocation", m.loc, "isSharingReminders", m.rem, "isFrozen", m.frozen,
        "openReminders", open, "completedReminders", done, "createdAt", iso(m.created),
        "updatedAt", iso(m.updated));
  }

  JsonObject groupJson(Group g) {
    JsonArray members = Json.map(g.members.values(), m -> true, m -> memberJson(g, m));
    return obj("_id", g.id, "name", g.name, "type", g.type, "admin", g.admin, "createdAt", iso(g.created),
        "updatedAt", iso(g.updated), "users", members);
  }

  JsonArray groupsJson(User me) {
    return Json.map(groupsOf(me.id), g -> true, this::groupJson);
  }

  JsonObject loginJson(User u) {
    JsonObject o = userJson(u, u);
    o.add("groups", groupsJson(u));
    return o;
  }

  JsonObject signupJson(User u) {
    JsonObject o = userJson(u, u);
    o.add("invites", myInvites(u));
    return o;
  }

  private static int groupType(String s, int dflt) {
    Long t = lng(s);
    return t != null && t >= 1 && t <= 8 ? t.intValue() : dflt;
  }

  Group createGroup(User me, Map<String, String> p) {
    if (empty(p.get("name"))) throw new Fail(422, "A group name is required");
    Group g = new Group();
    g.id = newId("g");
    g.name = p.get("name").trim();
    g.type = groupType(p.get("type"), 1);
    g.admin = me.id;
    g.created = g.updated = now();
    g.members.put(me.id, new Member(me.id, g.created));
    groups.put(g.id, g);
    newChat(g.id, me, new ArrayList<>()); // the group's "everyone" chat
    return g;
  }

  Group editGroup(User me, String gid, Map<String, String> p) {
    Group g = group(gid, me);
    admin(g, me);
    if (!empty(p.get("name"))) g.name = p.get("name").trim();
    g.type = groupType(p.get("type"), g.type);
    g.updated = now();
    return g;
  }

  JsonObject settings(User me, String gid, Map<String, String> p) {
    Group g = group(gid, me);
    Member m = g.members.get(me.id);
    if (p.containsKey("isSharingLocation")) m.loc = "true".equals(p.get("isSharingLocation"));
    if (p.containsKey("isSharingReminders")) m.rem = "true".equals(p.get("isSharingReminders"));
    m.updated = g.updated = me.updated = now();
    for (String uid : g.members.keySet()) {
      if (!uid.equals(me.id)) {
        push(uid, "SETTINGS_UPDATE", gid, null, "group", gid, "user", me.id,
            "isSharingLocation", String.valueOf(m.loc), "isSharingReminders", String.valueOf(m.rem));
      }
    }
    return obj("isSharingLocation", m.loc, "isSharingReminders", m.rem);
  }

  /** DELETE v2/groups/{gid}: the caller leaves; the last one out deletes the group. */
  void leave(User me, String gid) { dropMember(group(gid, me), me.id); }

  void removeMember(User me, String gid, String uid) {
    Group g = group(gid, me);
    if (!uid.equals(me.id)) admin(g, me);
    if (!g.members.containsKey(uid)) throw new Fail(404, "No such member in this group");
    dropMember(g, uid);
    if (!uid.equals(me.id)) push(uid, "REMOVED_USER", gid, null);
  }

  private void dropMember(Group g, String uid) {
    g.members.remove(uid);
    g.updated = now();
    if (g.members.isEmpty()) { deleteGroup(g); return; }
    if (uid.equals(g.admin)) g.admin = g.members.keySet().iterator().next();
    for (String other : g.members.keySet()) push(other, "REMOVED_MEMBER", g.id, null, "uid", uid);
  }

  private void deleteGroup(Group g) {
    groups.remove(g.id);
    chats.values().removeIf(c -> c.gid.equals(g.id));
    reminders.values().removeIf(r -> r.gid.equals(g.id));
    invites.values().removeIf(i -> i.gid.equals(g.id));
  }

  /** POST v1/admin/selfDestruct: deletes every group the caller administers. */
  void selfDestruct(User me) {
    List<Group> mine = new ArrayList<>();
    for (Group g : groupsOf(me.id)) if (me.id.equals(g.admin)) mine.add(g);
    if (mine.isEmpty()) throw new Fail(403, "The caller administers no group");
    for (Group g : mine) {
      for (String uid : g.members.keySet()) if (!uid.equals(me.id)) push(uid, "REMOVED_USER", g.id, null);
      deleteGroup(g);
    }
  }

  void freeze(User me, String gid, String uid, boolean frozen) {
    Group g = group(gid, me);
    admin(g, me);
    Member m = g.members.get(uid);
    if (m == null) throw new Fail(404, "No such member in this group");
    if (uid.equals(g.admin)) throw new Fail(403, "The admin cannot be frozen");
    m.frozen = frozen;
    m.updated = g.updated = now();
    if (frozen) push(uid, "FROZEN_ACCOUNT", gid, null);
  }

  // ---- invites

  JsonObject sentInviteJson(Invite i) {
    return obj("_id", i.id, "gid", i.gid, "firstName", i.firstName, "email", i.email,
        "createdAt", iso(i.created), "updatedAt", iso(i.updated));
  }

  JsonObject myInviteJson(Invite i) {
    Group g = groups.get(i.gid);
    User by = users.get(i.by);
    return obj("_id", i.id, "group", obj("_id", g.id, "name", g.name), "invitedBy", userRef(by),
        "createdAt", iso(i.created), "updatedAt", iso(i.updated));
  }

  private int pending(Group g) {
    int n = 0;
    for (Invite i : invites.values()) n += i.gid.equals(g.id) ? 1 : 0;
    return n;
  }

  private boolean full(Group g) { return g.members.size() + pending(g) >= MAX_MEMBERS; }

  private Invite invite(String id) {
    Invite i = invites.get(id);
    if (i == null || !groups.containsKey(i.gid)) throw new Fail(404, "No such invite");
    return i;
  }

  Invite createInvite(User me, String gid, Map<String, String> p) {
    Group g = group(gid, me);
    String email = p.get("email");
    if (!emailOk(email)) throw new Fail(422, "A valid email is required");
    User existing = byEmail(email);
    if (existing != null && g.members.containsKey(existing.id)) {
      throw new Fail(409, "Already a member of this group", 100);
    }
    for (Invite i : invites.values()) {
      if (i.gid.equals(gid) && i.email.equalsIgnoreCase(email.trim())) {
        throw new Fail(409, "Already invited to this group", 100);
      }
    }
    if (full(g)) throw new Fail(422, "The group is full", 101);
    Invite i = new Invite();
    i.id = newId("i");
    i.gid = gid;
    i.email = email.trim();
    i.firstName = p.getOrDefault("firstName", "");
    i.by = me.id;
    i.created = i.updated = now();
    invites.put(i.id, i);
    if (existing != null) {
      push(existing.id, "NEW_INVITE", gid, null, "invite", myInviteJson(i).toString());
    }
    return i;
  }

  JsonObject checkInvite(User me, String email) {
    User u = byEmail(email);
    List<Group> mine = groupsOf(me.id);
    boolean duplicate = false, allFull = !mine.isEmpty();
    for (Group g : mine) { duplicate |= u != null && g.members.containsKey(u.id); allFull &= full(g); }
    for (Invite i : invites.values()) {
      duplicate |= email != null && i.email.equalsIgnoreCase(email.trim()) && peersGroup(me, i.gid);
    }
    boolean ios = u != null && !u.clients.isEmpty();
    if (u != null) {
      for (JsonObject c : u.clients.values()) {
        ios &= c.has("type") && "ios".equals(c.get("type").getAsString());
      }
    }
    return obj("valid", emailOk(email), "ios", ios, "duplicate", duplicate, "exceedsLimit", allFull);
  }

  private boolean peersGroup(User me, String gid) {
    Group g = groups.get(gid);
    return g != null && g.members.containsKey(me.id);
  }

  JsonArray sentInvites(User me) {
    return Json.map(invites.values(), i -> peersGroup(me, i.gid), this::sentInviteJson);
  }

  JsonArray myInvites(User me) {
    return Json.map(invites.values(), i -> i.email.equalsIgnoreCase(me.email) && groups.containsKey(i.gid),
        this::myInviteJson);
  }

  void resendInvite(User me, String id) {
    Invite i = invite(id);
    group(i.gid, me);
    i.updated = now();
    User u = byEmail(i.email);
    if (u != null) push(u.id, "NEW_INVITE", i.gid, null, "invite", myInviteJson(i).toString());
  }

  /** DELETE v2/invites/{id}: cancelled by a member of its group or declined by the invitee. */
  void deleteInvite(User me, String id) {
    Invite i = invite(id);
    boolean invitee = i.email.equalsIgnoreCase(me.email);
    if (!invitee && !peersGroup(me, i.gid)) throw new Fail(403, "Not allowed to delete this invite");
    invites.remove(id);
    User u = byEmail(i.email);
    if (u != null && !invitee) push(u.id, "INVITE_DELETED", i.gid, null, "invite", id);
  }

  JsonObject acceptInvite(User me, String id) {
    Invite i = invite(id);
    if (!i.email.equalsIgnoreCase(me.email)) throw new Fail(403, "This invite is for someone else");
    invites.remove(id);
    Group g = groups.get(i.gid);
    if (!g.members.containsKey(me.id)) {
      Member m = new Member(me.id, now());
      g.members.put(me.id, m);
      g.updated = me.updated = m.created;
      JsonObject data = obj("user", userRef(me), "group", obj("_id", g.id, "name", g.name));
      String nid = event(g.id, me, "WELCOME_NEW_MEMBER", data, g.members.keySet());
      for (String uid : g.members.keySet()) {
        if (!uid.equals(me.id)) {
          push(uid, "WELCOME_NEW_MEMBER", g.id, nid, "user", userJson(me, users.get(uid)).toString(),
              "group", memberJson(g, m).toString(), "nickname", me.firstName);
        }
      }
    }
    JsonArray members = Json.map(g.members.keySet(), uid -> true, uid -> userJson(users.get(uid), me));
    return obj("group", groupJson(g), "users", members);
  }

  // ---- chats and messages

  private static boolean sees(Chat c, String uid) { return c.parts.isEmpty() || c.parts.contains(uid); }

  Chat chat(User me, String id) {
    Chat c = chats.get(id);
    if (c == null) throw new Fail(404, "No such chat");
    group(c.gid, me);
    if (!sees(c, me.id)) throw new Fail(403, "Not a participant of this chat");
    return c;
  }

  JsonObject chatJson(Chat c, int comments) {
    JsonObject o = obj("_id", c.id, "gid", c.gid, "uid", c.uid, "participants", Json.strings(c.parts),
        "createdAt", iso(c.created), "updatedAt", iso(c.updated));
    if (comments > 0) {
      o.add("comments", Json.arr(c.msgs.subList(Math.max(0, c.msgs.size() - comments), c.msgs.size())));
    }
    return o;
  }

  /** Chats the caller sees, of one group (gid) or of all the caller's groups (gid null). */
  JsonArray chatsFor(User me, String gid, int comments) {
    if (gid != null) group(gid, me);
    return Json.map(chats.values(), c -> (gid == null ? peersGroup(me, c.gid) : c.gid.equals(gid)) && sees(c, me.id),
        c -> chatJson(c, comments));
  }

  JsonArray messages(User me, String chatId) { return Json.arr(chat(me, chatId).msgs); }

  private Chat newChat(String gid, User me, List<String> parts) {
    Chat c = new Chat();
    c.id = newId("c");
    c.gid = gid;
    c.uid = me.id;
    c.parts = parts;
    c.created = c.updated = now();
    chats.put(c.id, c);
    return c;
  }

  JsonObject createChat(User me, String gid, Map<String, String> p) {
    Group g = group(gid, me);
    List<String> parts = Json.stringList(p.get("participants"));
    if (parts == null) throw new Fail(422, "participants must be a JSON array of user ids");
    Set<String> set = new LinkedHashSet<>(parts);
    set.add(me.id);
    if (set.size() < 2 || !g.members.keySet().containsAll(set)) {
      throw new Fail(422, "participants must be at least two members of the group");
    }
    for (Chat c : chats.values()) {
      if (c.gid.equals(gid) && new LinkedHashSet<>(c.parts).equals(set)) return chatJson(c, 0);
    }
    Chat c = newChat(gid, me, new ArrayList<>(set));
    for (String uid : c.parts) {
      if (!uid.equals(me.id)) {
        push(uid, "NEW_CHAT_ACTIVITY", gid, null, "card", chatJson(c, 0).toString());
      }
    }
    return chatJson(c, 0);
  }

  JsonObject postMessage(User me, String chatId, Map<String, String> p) {
    Chat c = chat(me, chatId);
    long t = now();
    Double lat = num(p.get("location.lat")), lon = num(p.get("location.lon"));
    JsonObject m = obj("_id", newId("m"), "uid", me.id, "gid", c.gid, "title", p.get("title"),
        "mediaType", p.getOrDefault("mediaType", "TEXT"), "mediaUri", blankToNull(p.get("mediaUri")),
        "location", lat != null && lon != null ? obj("lat", lat, "lon", lon) : null,
        "additionalMetadata", blankToNull(p.get("additionalMetadata")),
        "createdAt", iso(t), "updatedAt", iso(t));
    c.msgs.add(m);
    c.updated = t;
    Collection<String> to = c.parts.isEmpty() ? groups.get(c.gid).members.keySet() : c.parts;
    JsonObject data = obj("chat", obj("_id", c.id, "participants", Json.strings(c.parts)), "comment", m,
        "user", userRef(me));
    String nid = event(c.gid, me, "NEW_CHAT_MESSAGE", data, to);
    for (String uid : to) {
      if (!uid.equals(me.id)) {
        push(uid, "NEW_CHAT_MESSAGE", c.gid, nid, "cardId", c.id, "comment", m.toString());
      }
    }
    return m;
  }

  // ---- reminders

  JsonObject reminderJson(Reminder r) {
    Map<String, String> f = r.f;
    Double lat = num(f.get("location.lat")), lon = num(f.get("location.lon"));
    Long due = lng(f.get("dueDate")), done = lng(f.get("completedDate"));
    return obj("_id", r.id, "gid", r.gid, "uid", r.uid, "title", f.get("title"), "mediaUri", f.get("mediaUri"),
        "mediaType", f.get("mediaType"), "location", lat != null && lon != null ? obj("lat", lat, "lon", lon) : null,
        "additionalMetadata", f.get("additionalMetadata"), "reminderPopupInterval", lng(f.get("reminderPopupInterval")),
        "correlationId", f.get("correlationId"), "assignedTo", f.get("assignedTo"),
        "completedBy", f.get("completedBy"), "dueDate", due == null ? null : iso(due),
        "completedDate", done == null ? null : iso(done), "recurrenceData", f.get("recurrenceData"),
        "isExpired", "true".equals(f.get("isExpired")), "participants", f.get("participants"),
        "locationInfo", f.get("locationInfo"), "lastEditedBy", r.editedBy,
        "createdAt", iso(r.created), "updatedAt", iso(r.updated));
  }

  private void apply(Reminder r, Map<String, String> p) {
    for (String k : R_FIELDS) if (p.containsKey(k)) r.f.put(k, p.get(k));
  }

  /** Tells the author and assignee (not the actor) about a reminder event, with a feed item. */
  private void notifyReminder(Reminder r, User actor, String type, String... also) {
    Set<String> to = new LinkedHashSet<>(Arrays.asList(also));
    if (!"TASK_ASSIGNED".equals(type)) to.add(r.uid);
    to.add(r.f.get("assignedTo"));
    to.retainAll(groups.get(r.gid).members.keySet());
    to.remove(actor.id);
    if (to.isEmpty()) return;
    JsonObject task = reminderJson(r);
    if ("TASK_DELETED".equals(type)) task.addProperty("deletedBy", actor.id);
    JsonObject data = obj("task", obj("_id", r.id, "assignedTo", r.f.get("assignedTo"), "title", r.f.get("title")),
        "user", userRef(actor));
    String nid = event(r.gid, actor, type, data, to);
    for (String uid : to) push(uid, type, r.gid, nid, "task", task.toString());
  }

  private Reminder reminder(User me, String id) {
    Reminder r = reminders.get(id);
    if (r == null || !peersGroup(me, r.gid)) throw new Fail(404, "No such reminder");
    return r;
  }

  JsonObject createReminder(User me, Map<String, String> p) {
    String gid = p.get("gid");
    if (empty(gid)) {
      List<Group> mine = groupsOf(me.id);
      if (mine.isEmpty()) throw new Fail(422, "gid is required");
      gid = mine.get(0).id;
    }
    group(gid, me);
    Reminder r = new Reminder();
    r.id = newId("r");
    r.gid = gid;
    r.uid = me.id;
    r.editedBy = me.id;
    r.created = r.updated = now();
    apply(r, p);
    r.f.putIfAbsent("isExpired", "false");
    reminders.put(r.id, r);
    notifyReminder(r, me, "TASK_ASSIGNED");
    return reminderJson(r);
  }

  private void edit(User me, Reminder r, Map<String, String> p, long t) {
    boolean wasDone = r.f.containsKey("completedDate");
    String before = r.f.get("assignedTo"); // also told when the reminder moves to someone else
    apply(r, p);
    r.editedBy = me.id;
    r.updated = t;
    notifyReminder(r, me, !wasDone && r.f.containsKey("completedDate") ? "TASK_FINISHED" : "TASK_CHANGED", before);
  }

  JsonObject editReminder(User me, String id, Map<String, String> p) {
    Reminder r = reminder(me, id);
    edit(me, r, p, now());
    return reminderJson(r);
  }

  /**
   * PUT v2/reminders/ with _ids and the first reminder's fields (the client leaves out dueDate and
   * recurrenceData). All get one updatedAt. When the batch spans several assignees (one reminder per
   * assignee), each keeps its own assignee and completion.
   */
  JsonArray bulkEdit(User me, Map<String, String> p) {
    List<String> ids = Json.stringList(p.get("_ids"));
    if (ids == null) throw new Fail(422, "_ids must be a JSON array of ids");
    List<Reminder> batch = new ArrayList<>();
    Set<String> assignees = new HashSet<>();
    for (String id : ids) {
      Reminder r = reminders.get(id);
      if (r != null && peersGroup(me, r.gid)) batch.add(r);
      if (r != null) assignees.add(r.f.get("assignedTo"));
    }
    if (batch.isEmpty()) throw new Fail(404, "None of these reminders exist");
    Map<String, String> q = new HashMap<>(p);
    if (assignees.size() > 1) q.keySet().removeAll(Arrays.asList("assignedTo", "completedDate", "completedBy"));
    long t = now();
    JsonArray a = new JsonArray();
    for (Reminder r : batch) { edit(me, r, q, t); a.add(reminderJson(r)); }
    return a;
  }

  void deleteReminders(User me, List<String> ids) {
    if (ids == null) throw new Fail(422, "_ids must be a JSON array of ids");
    int n = 0;
    for (String id : ids) {
      Reminder r = reminders.get(id);
      if (r != null && peersGroup(me, r.gid)) {
        reminders.remove(id);
        notifyReminder(r, me, "TASK_DELETED");
        n++;
      }
    }
    if (n == 0) throw new Fail(404, "No such reminder");
  }

  /**
   * Reminders of the caller's groups (or only the caller's own), newest change first, filtered by
   * updatedAt (after inclusive, before exclusive). Sets more[0] when older ones remain; a page
   * never splits reminders sharing one updatedAt.
   */
  JsonArray listReminders(User me, boolean mine, Long after, Long before, boolean[] more) {
    List<Reminder> list = new ArrayList<>();
    for (Reminder r : reminders.values()) {
      boolean own = me.id.equals(r.uid) || me.id.equals(r.f.get("assignedTo"));
      if (peersGroup(me, r.gid) && (!mine || own) && (after == null || r.updated >= after)
          && (before == null || r.updated < before)) {
        list.add(r);
      }
    }
    list.sort((x, y) -> Long.compare(y.updated, x.updated));
    int end = Math.min(PAGE, list.size());
    while (end > 0 && end < list.size() && list.get(end).updated == list.get(end - 1).updated) end++;
    more[0] = end < list.size();
    return Json.map(list.subList(0, end), r -> true, this::reminderJson);
  }
}
