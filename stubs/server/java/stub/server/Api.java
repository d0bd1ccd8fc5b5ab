// Stand-in for the app's backend server (routes of the v1/v2 APIs), used only for runs and tests here.
package stub.server;

import static stub.server.Json.obj;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Maps one request (method + path segments + params + session) to an answer, under the store's lock. */
final class Api {
  /** A parsed request. Path segments drop a leading "api" ("v2/groups/g1" or "web/reset"). */
  static final class Req {
    final String method;
    final String[] seg;
    final Map<String, String> p;
    final String sid;
    final List<String> a = new ArrayList<>();
    String setSid;
    boolean clearSid;

    Req(String method, List<String> seg, Map<String, String> p, String sid) {
      this.method = method; this.seg = seg.toArray(new String[0]); this.p = p; this.sid = sid;
    }

    /** True when method and path match; each "*" segment is captured into {@link #a}. */
    boolean is(String m, String pattern) {
      String[] ps = pattern.split("/");
      if (!method.equals(m) || ps.length != seg.length) return false;
      a.clear();
      for (int i = 0; i < ps.length; i++) {
        if (ps[i].equals("*")) {
          a.add(seg[i]);
        } else if (!ps[i].equals(seg[i])) {
          return false;
        }
      }
      return true;
    }

    String arg(int i) { return a.get(i); }
  }

  /** An answer: status and body (null = no body); bodies of 200/201 go in the envelope unless bare. */
  static final class Res {
    final int status;
    final JsonElement body;

    Res(int status, JsonElement body) { this.status = status; this.body = body; }
  }

  private final Store s;

  Api(Store s) { this.s = s; }

  Res handle(Req q) {
    synchronized (s) {
      try {
        return route(q);
      } catch (Store.Fail f) {
        return new Res(f.status, obj("error", f.getMessage(), "code", f.code));
      }
    }
  }

  private Res ok(JsonElement payload) { return wrap(200, payload, false); }

  private Res created(JsonElement payload) { return wrap(201, payload, false); }

  private Res wrap(int status, JsonElement payload, boolean more) {
    return new Res(status, obj("success", true, "time", s.now(), "more", more, "data", payload));
  }

  private static Res noContent() { return new Res(204, null); }

  private static Res bare(JsonElement body) { return new Res(200, body); }

  private Long ms(Req q, String key) {
    Long v = Store.lng(q.p.get(key));
    return v == null || v <= 0 ? null : v;
  }

  private Res route(Req q) {
    Map<String, String> p = q.p;
    // ---- no session needed
    if (q.is("GET", "v1/time") || q.is("GET", "v2/time")) return ok(obj("time", s.now()));
    if (q.is("GET", "latest-version.json")) {
      return bare(obj("latestVersion", s.latestVersion, "forcedVersion", s.forcedVersion));
    }
    if (q.is("POST", "web/reset")) { s.reset(p); return ok(obj()); }
    if (q.is("POST", "v2/login")) {
      Store.User u = s.login(p);
      q.setSid = s.newSession(u);
      return ok(s.loginJson(u));
    }
    if (q.is("POST", "v2/users")) {
      Store.User u = s.signup(p);
      q.setSid = s.newSession(u);
      return created(s.signupJson(u));
    }
    if (q.is("DELETE", "v1/profile/gcmId/*") && s.userOf(q.sid) == null) {
      s.dropGcm(null, q.arg(0)); // a logged-out device stops its pushes
      return ok(obj());
    }
    // ---- everything else needs a live session
    Store.User me = s.me(q.sid);
    if (q.is("POST", "v2/logout")) {
      s.logout(q.sid, p);
      q.clearSid = true;
      return ok(obj());
    }
    if (q.is("PUT", "v2/profile/password")) { s.changePassword(me, p); return noContent(); }
    if (q.is("PUT", "v2/profile")) return ok(s.editProfile(me, p));
    if (q.is("POST", "v1/admin/selfDestruct")) { s.selfDestruct(me); return ok(obj()); }
    if (q.is("POST", "v1/profile/gcmId/*")) { s.addGcm(me, q.arg(0)); return ok(obj()); }
    if (q.is("DELETE", "v1/profile/gcmId/*")) { s.dropGcm(me, q.arg(0)); return ok(obj()); }
    // users, locations, movements, places
    if (q.is("GET", "v2/users")) return ok(s.usersFor(me));
    if (q.is("PUT", "v1/profile/location")) return ok(s.uploadLocation(me, p));
    if (q.is("POST", "v1/profile/userData")) { s.movementSummary(me, p); return ok(obj()); }
    if (q.is("GET", "v2/movements")) return ok(s.movements(me, ms(q, "after")));
    if (q.is("GET", "v1/profile/currentWeekWalkingDuration")) return ok(s.weekWalking(me));
    if (q.is("POST", "v2/users/*/location/request")) {
      s.requestLocation(me, q.arg(0), p.get("groupId"));
      return created(obj());
    }
    if (q.is("POST", "v2/users/locations/request")) { s.requestAllLocations(me); return ok(obj()); }
    if (q.is("GET", "v1/places")) return ok(s.places(me));
    if (q.is("POST", "v1/places")) return created(s.savePlace(me, null, p));
    if (q.is("PUT", "v1/places/*")) return ok(s.savePlace(me, q.arg(0), p));
    if (q.is("POST", "v1/places/*/delete")) { s.deletePlace(me, q.arg(0)); return ok(obj()); }
    // groups
    if (q.is("GET", "v2/groups")) return ok(s.groupsJson(me));
    if (q.is("POST", "v2/groups")) return created(s.groupJson(s.createGroup(me, p)));
    if (q.is("PUT", "v2/groups/*")) return ok(s.groupJson(s.editGroup(me, q.arg(0), p)));
    if (q.is("DELETE", "v2/groups/*")) { s.leave(me, q.arg(0)); return noContent(); }
    if (q.is("PUT", "v2/groups/*/settings")) return ok(s.settings(me, q.arg(0), p));
    if (q.is("DELETE", "v2/groups/*/users/*")) { s.removeMember(me, q.arg(0), q.arg(1)); return noContent(); }
    if (q.is("POST", "v2/groups/*/users/*/freeze") || q.is("POST", "v2/groups/*/users/*/unfreeze")) {
      s.freeze(me, q.arg(0), q.arg(1), q.seg[5].equals("freeze"));
      return noContent();
    }
    // invites
    if (q.is("GET", "v2/invites")) return ok(s.sentInvites(me));
    if (q.is("POST", "v2/groups/*/invites")) return created(s.sentInviteJson(s.createInvite(me, q.arg(0), p)));
    if (q.is("POST", "v2/invites/check") || q.is("POST", "v2/groups/*/invites/check")) {
      return ok(s.checkInvite(me, p.get("email")));
    }
    if (q.is("POST", "v2/invites/*/resend")) { s.resendInvite(me, q.arg(0)); return noContent(); }
    if (q.is("DELETE", "v2/invites/*")) { s.deleteInvite(me, q.arg(0)); return noContent(); }
    if (q.is("POST", "v2/invites/*/accept")) return created(s.acceptInvite(me, q.arg(0)));
    if (q.is("GET", "v2/profile/invites")) return bare(s.myInvites(me));
    // chats
    if (q.is("GET", "v2/groups/*/chats") || q.is("GET", "v2/chats")) {
      Long n = Store.lng(p.get("comments"));
      int comments = n == null ? (q.a.isEmpty() ? 0 : 10) : n.intValue();
      return ok(s.chatsFor(me, q.a.isEmpty() ? null : q.arg(0), comments));
    }
    if (q.is("POST", "v2/groups/*/chats")) return created(s.createChat(me, q.arg(0), p));
    if (q.is("GET", "v2/chats/*/comments")) return ok(s.messages(me, q.arg(0)));
    if (q.is("POST", "v2/chats/*/comments")) return created(s.postMessage(me, q.arg(0), p));
    // reminders
    if (q.is("GET", "v2/reminders") || q.is("GET", "v2/profile/reminders")) {
      boolean[] more = new boolean[1];
      JsonElement list = s.listReminders(me, q.seg[1].equals("profile"), ms(q, "after"), ms(q, "before"), more);
      return wrap(200, list, more[0]);
    }
    if (q.is("POST", "v2/reminders")) return created(s.createReminder(me, p));
    if (q.is("PUT", "v2/reminders")) return ok(s.bulkEdit(me, p));
    if (q.is("PUT", "v2/reminders/*")) return ok(s.editReminder(me, q.arg(0), p));
    if (q.is("DELETE", "v2/reminders")) {
      s.deleteReminders(me, Json.stringList(p.get("_ids")));
      return noContent();
    }
    if (q.is("DELETE", "v2/reminders/*")) { s.deleteReminders(me, List.of(q.arg(0))); return noContent(); }
    // activity feed
    if (q.is("GET", "v2/notifications")) return bare(s.feedOf(me));
    throw new Store.Fail(404, "No such endpoint: " + q.method + " " + String.join("/", q.seg));
  }
}
