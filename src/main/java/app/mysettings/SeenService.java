/*
 * Keeps a record, per channel, of notifications from other apps in the private "seen" preferences.
 * Each posted notification goes through note, as does each one already showing when the listener
 * connects. note reads the channel from the ranking map, builds a Seen and stores it under
 * package|channel, so a later post replaces the earlier record. all reads the records back newest
 * first, clear empties them, and the static watcher runs after each store.
 */
package app.mysettings;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Notification listener that records, for each other app's notification, the channel it
 *  came on: its name, sound, importance and whether it bypasses Do Not Disturb. */
public final class SeenService extends NotificationListenerService {

    /** One app channel as last seen. */
    static final class Seen {
        String pkg = "", channel = "", name = "", sound = "";
        int importance;
        boolean passes; // bypasses Do Not Disturb
        long last;

        /** Whether this channel makes a sound: default importance or higher, with a sound set. */
        boolean loud() { return importance >= NotificationManager.IMPORTANCE_DEFAULT
                && !sound.isEmpty(); }

        JSONObject json() throws JSONException {
            return new JSONObject().put("p", pkg).put("c", channel).put("n", name)
                    .put("s", sound).put("i", importance).put("d", passes).put("t", last);
        }

        /**
         * Missing keys read as empty strings, 0 or false, so a partial record still loads.
         */
        static Seen of(JSONObject o) {
            Seen s = new Seen();
            s.pkg = o.optString("p"); s.channel = o.optString("c");
            s.name = o.optString("n"); s.sound = o.optString("s");
            s.importance = o.optInt("i"); s.passes = o.optBoolean("d");
            s.last = o.optLong("t");
            return s;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("seen", MODE_PRIVATE);
    }

    /** Run after a channel is recorded. */
    static Runnable watcher;

    static void keep(Context c, Seen s) {
        try {
            // The package|channel key keeps one entry per channel. apply writes to disk in the
            // background, but the new value is visible to later reads in this process at once.
            prefs(c).edit().putString(s.pkg + "|" + s.channel, s.json().toString()).apply();
        } catch (JSONException ignored) { }
    }

    static List<Seen> all(Context c) {
        List<Seen> out = new ArrayList<>();
        // Entries that do not parse as JSON are skipped, so one bad entry never fails the whole
        // list.
        for (Object v : prefs(c).getAll().values()) {
            try { out.add(Seen.of(new JSONObject(String.valueOf(v)))); }
            catch (JSONException ignored) { }
        }
        out.sort((a, b) -> Long.compare(b.last, a.last)); // most recent first
        return out;
    }

    static void clear(Context c) { prefs(c).edit().clear().apply(); }

    @Override
    public void onListenerConnected() {
        try {
            StatusBarNotification[] now = getActiveNotifications();
            RankingMap map = getCurrentRanking();
            for (StatusBarNotification n : now) note(n, map);
        } catch (SecurityException ignored) { }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification n, RankingMap map) { note(n, map); }

    private void note(StatusBarNotification n, RankingMap map) {
        if (n == null || map == null || n.getPackageName().equals(getPackageName())) return;
        Ranking r = new Ranking();
        // A notification with no ranking entry, or whose ranking has no channel, is not recorded.
        if (!map.getRanking(n.getKey(), r)) return;
        NotificationChannel c = r.getChannel();
        if (c == null) return;
        Seen s = new Seen();
        s.pkg = n.getPackageName();
        s.channel = c.getId();
        // A channel with no name is listed by its id. A channel with no sound is stored with an
        // empty string, which makes loud false.
        s.name = c.getName() == null ? c.getId() : c.getName().toString();
        Uri snd = c.getSound();
        s.sound = snd == null ? "" : snd.toString();
        s.importance = c.getImportance();
        s.passes = c.canBypassDnd();
        s.last = System.currentTimeMillis();
        keep(this, s);
        // watcher runs on the listener's thread after the record has been put into the
        // preferences.
        if (watcher != null) watcher.run();
    }
}
