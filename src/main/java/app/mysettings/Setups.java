/*
 * Serialises sound setups and saved app lists as org.json text. toJson and fromJson handle a bare
 * list of setups. export wraps the setups, the Kept apps and the Inside settings into one
 * shareable message: a readable summary, then MARK before the JSON. read finds MARK again and
 * rebuilds a Loaded. merge replaces setups by name, and compare reports how saved apps differ from
 * the current ones.
 */
package app.mysettings;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Sound setups and saved app lists, as JSON and as a text message that can be sent and
 *  read back. */
final class Setups {
    private Setups() {}

    /** JSON keys of the saved volumes and default sounds, in the order Sound uses them. */
    static final String[] VOLUMES = {"ring", "notification", "media", "alarm"};
    /**
     * Index i of VOLUMES matches index i of Sound.STREAMS, and index i of SOUNDS matches Sound's
     * ringtone types, so the arrays in Setup are read and written by position.
     */
    static final String[] SOUNDS = {"ringtone", "notification_sound", "alarm_sound"};

    static String toJson(List<Setup> setups) {
        JSONArray a = new JSONArray();
        try {
            // A JSONException here is rethrown as IllegalStateException rather than returned as
            // partial text.
            for (Setup s : setups) a.put(s.json());
        } catch (JSONException e) { throw new IllegalStateException(e); }
        return a.toString();
    }

    static List<Setup> fromJson(String json) {
        List<Setup> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(json);
            // Unreadable JSON gives an empty list. If one element fails, the setups read before it
            // are kept and the rest are dropped.
            for (int i = 0; i < a.length(); i++) out.add(Setup.of(a.getJSONObject(i)));
        } catch (JSONException ignored) { }
        return out;
    }

    /** Writes a message that can be sent: a readable summary, then MARK followed by the
     *  JSON of the setups, the apps and the apps' own settings. */
    static String export(List<Setup> setups, List<Kept> apps, List<Inside> inside, String when) {
        try {
            JSONArray a = new JSONArray();
            JSONArray k = new JSONArray();
            JSONArray in = new JSONArray();
            for (Setup s : setups) a.put(s.json());
            for (Kept x : apps) k.put(x.json());
            // x.settings must be JSON object text, because it is parsed again here; a parse
            // failure surfaces as IllegalStateException.
            for (Inside x : inside) in.put(new JSONObject().put("p", x.pkg).put("n", x.name).put("s", new JSONObject(x.settings)));
            // The counts come from the list sizes. For example, 2 setups, 30 apps and 4 inside
            // give "2 sound setups, 30 of my apps, the settings of 4.", and the JSON follows MARK
            // on the last line.
            return "My phone settings, " + when + "\n"
                 + setups.size() + " sound setups, " + apps.size()
                 + " of my apps, the settings of " + inside.size() + ".\n"
                 + "To use it: copy this whole message and paste it into Issu's Settings.\n"
                 + MARK + new JSONObject().put("setups", a).put("apps", k).put("inside", in);
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** What comes out of a message. */
    static final class Loaded {
        final List<Setup> setups = new ArrayList<>();
        final List<Kept> apps = new ArrayList<>();
        final List<Inside> inside = new ArrayList<>();
    }

    /** Marks where the JSON starts in an exported message. */
    static final String MARK = "ISSUSET1:";

    /** Reads what export wrote, from anywhere in the text. Null if there is no mark or the
     *  JSON after it cannot be read. */
    static Loaded read(String text) {
        if (text == null) return null;
        int at = text.indexOf(MARK);
        if (at < 0) return null;
        // Text before the first MARK is ignored, so a pasted message with extra lines above it
        // still reads. Everything after MARK is trimmed and parsed as one object.
        try {
            JSONObject o = new JSONObject(text.substring(at + MARK.length()).trim());
            Loaded out = new Loaded();
            // setups and apps are required, and a missing one makes read return null. inside is
            // optional, but each inside entry needs p and an object s.
            JSONArray a = o.getJSONArray("setups");
            JSONArray k = o.getJSONArray("apps");
            for (int i = 0; i < a.length(); i++) out.setups.add(Setup.of(a.getJSONObject(i)));
            for (int i = 0; i < k.length(); i++) out.apps.add(Kept.of(k.getJSONObject(i)));
            JSONArray in = o.optJSONArray("inside");
            for (int i = 0; in != null && i < in.length(); i++) {
                JSONObject x = in.getJSONObject(i);
                out.inside.add(new Inside(x.getString("p"), x.optString("n"), x.getJSONObject("s").toString()));
            }
            return out;
        } catch (JSONException e) { return null; }
    }

    /** Adds each setup from `from`, replacing any in `into` with the same name, ignoring case. */
    static void merge(List<Setup> into, List<Setup> from) {
        for (Setup s : from) {
            // Example: an into list holding Work and Home, merged with a from list holding work,
            // ends as Home then work. A name repeated within from keeps its last copy.
            into.removeIf(x -> x.name.equalsIgnoreCase(s.name));
            into.add(s);
        }
    }

    /** Lines saying how each saved app differs from the apps as they are now. */
    static List<String> compare(List<Kept> saved, List<Kept> now) {
        List<String> out = new ArrayList<>();
        for (Kept s : saved) {
            Kept n = null;
            // Packages are matched exactly; if now holds duplicates, the last match is used.
            for (Kept x : now) if (x.pkg.equals(s.pkg)) n = x;
            if (n == null) {
                out.add(s.name + " " + s.version + ": not installed");
                continue;
            }
            if (s.notifications && !n.notifications) out.add(s.name + ": notifications were on, now off");
            if (!s.notifications && n.notifications) out.add(s.name + ": notifications were off, now on");
            // Only permissions lost since saving are reported, not ones gained. Apps installed now
            // but never saved are not visited.
            List<String> gone = new ArrayList<>(s.may);
            gone.removeAll(n.may);
            if (!gone.isEmpty()) out.add(s.name + ": no longer allowed: " + String.join(", ", gone));
        }
        return out;
    }

    static final class Setup {
        String name = "";
        /**
         * Volumes and sounds are kept by position: volume is sized to VOLUMES, and uri and title
         * have one slot for each of the three SOUNDS.
         */
        final int[] volume = new int[VOLUMES.length];
        int mode = AudioManager.RINGER_MODE_NORMAL;
        final String[] uri = {"", "", ""};
        final String[] title = {"", "", ""};

        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject().put("name", name).put("mode", mode);
            for (int i = 0; i < VOLUMES.length; i++) o.put(VOLUMES[i], volume[i]);
            for (int i = 0; i < SOUNDS.length; i++) {
                o.put(SOUNDS[i], uri[i]).put(SOUNDS[i] + "_title", title[i]);
            }
            return o;
        }

        static Setup of(JSONObject o) {
            Setup s = new Setup();
            s.name = o.optString("name");
            // Missing volumes read as 0, and a missing mode reads as normal ringer mode.
            s.mode = o.optInt("mode", AudioManager.RINGER_MODE_NORMAL);
            for (int i = 0; i < VOLUMES.length; i++) s.volume[i] = o.optInt(VOLUMES[i]);
            for (int i = 0; i < SOUNDS.length; i++) {
                s.uri[i] = o.optString(SOUNDS[i]);
                s.title[i] = o.optString(SOUNDS[i] + "_title");
            }
            return s;
        }
    }

    /** An app as saved: package, name, version, whether its notifications are on, and the
     *  permissions it holds. */
    static final class Kept {
        String pkg = "", name = "", version = "";
        boolean notifications;
        final List<String> may = new ArrayList<>();

        JSONObject json() throws JSONException {
            return new JSONObject().put("p", pkg).put("n", name).put("v", version)
                    .put("o", notifications).put("m", new JSONArray(may));
        }

        static Kept of(JSONObject o) {
            Kept k = new Kept();
            k.pkg = o.optString("p");
            k.name = o.optString("n");
            k.version = o.optString("v");
            k.notifications = o.optBoolean("o");
            JSONArray m = o.optJSONArray("m");
            // A missing m array leaves the permission list empty.
            for (int i = 0; m != null && i < m.length(); i++) k.may.add(m.optString(i));
            return k;
        }
    }

    /** One app's own settings. */
    static final class Inside {
        final String pkg, name, settings; // JSON object text
        Inside(String pkg, String name, String settings) {
            this.pkg = pkg; this.name = name; this.settings = settings;
        }
    }
}
