package app.mysettings;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/** Settings that other apps hand over through their provider pkg + ".settings". */
final class AppSettings {
    private AppSettings() {}

    private static Uri uri(String pkg) { return Uri.parse("content://" + pkg + ".settings"); }

    static boolean has(Context c, String pkg) {
        ProviderInfo p = c.getPackageManager().resolveContentProvider(pkg + ".settings", 0);
        return p != null && pkg.equals(p.packageName);
    }

    /** The app's settings as JSON object text, or null. */
    static String take(Context c, String pkg) {
        if (!has(c, pkg)) return null;
        try {
            Bundle b = c.getContentResolver().call(uri(pkg), "take", null, null);
            String s = b == null ? null : b.getString("settings");
            return s == null ? null : new JSONObject(s).toString();
        } catch (RuntimeException | JSONException e) { return null; }
    }

    /** How many settings were put back, or -1 when the app could not be asked. */
    static int put(Context c, String pkg, String json) {
        try {
            Bundle b = c.getContentResolver().call(uri(pkg), "put", json, null);
            return b == null ? -1 : b.getInt("count", -1);
        } catch (RuntimeException e) { return -1; }
    }
}
