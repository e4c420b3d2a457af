/*
 * Fetches the newest version name and download link from Cfg.updateUrl and keeps the name in the
 * "update" preferences. auto runs a fetch on a new thread at most once a day and stores only the
 * name. versionLine compares that stored name with the installed version without touching the
 * network. status fetches afresh off the main thread, stores the result, and then builds its
 * dialog back on the UI thread. fetch and newer share no state, so each can be used alone.
 */
package app.mysettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Asks the update address for the newest version: its name, then its download link. */
final class UpdateCheck {
    private UpdateCheck() {}

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("update", Context.MODE_PRIVATE);
    }

    /** {version, link}, or null when the address could not be read. */
    static String[] fetch() {
        try {
            HttpURLConnection h = (HttpURLConnection) new URL(Cfg.updateUrl()).openConnection();
            // Five seconds each to connect and to read, so a stalled address ends in an exception
            // and fetch returns null.
            h.setConnectTimeout(5000);
            h.setReadTimeout(5000);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(h.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the first two lines are read. A missing second line becomes an empty link,
                // which status treats as no Download button.
                String v = r.readLine(), link = r.readLine();
                // A blank or missing first line counts as no answer, the same as a failed request.
                if (v == null || v.trim().isEmpty()) return null;
                return new String[]{v.trim(), link == null ? "" : link.trim()};
            } finally { h.disconnect(); }
        } catch (Exception e) { return null; }
    }

    private static void keep(Context c, String[] got) {
        // A failed fetch leaves the last stored name in place, so versionLine keeps showing what
        // was seen before.
        if (got != null) prefs(c).edit().putString("newest", got[0]).apply();
    }

    /** Checks in the background, at most once a day. */
    static void auto(Activity a) {
        Context c = a.getApplicationContext();
        long now = System.currentTimeMillis();
        // With no stamp the default of 0 lets the first launch check at once.
        if (now - prefs(c).getLong("checked", 0) < DAY) return;
        // The stamp is written before the fetch starts, so a failing check also waits a full day.
        prefs(c).edit().putLong("checked", now).apply();
        // The thread captures only the application context and stores the result from the worker
        // thread.
        new Thread(() -> keep(c, fetch())).start();
    }

    static String installed(Context c) {
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    static String versionLine(Context c) {
        String mine = installed(c), newest = prefs(c).getString("newest", "");
        // An installed 1.2 with a stored 1.3 gives "1.2, 1.3 is out". An empty stored name is
        // never newer, so only the installed version shows.
        return newer(newest, mine) ? mine + ", " + newest + " is out" : mine;
    }

    /** Whether version a is newer than b, number by number: 1.10 is newer than 1.9. */
    static boolean newer(String a, String b) {
        // Splits on runs of non-digits. A leading non-digit, as in v1.2, yields an empty first
        // part, which counts as 0.
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        // Missing parts count as 0, so 1.2 and 1.2.0 are equal and neither is newer.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) return p > q;
        }
        // Equal versions are not newer.
        return false;
    }

    /** Checks now and tells the answer in a dialog. */
    static void status(Activity a) {
        // The request runs on a new thread because a network read on the main thread is refused.
        new Thread(() -> {
            String[] got = fetch();
            keep(a, got);
            // The dialog has to be built and shown on the UI thread. got and mine are read there
            // from the worker's results.
            a.runOnUiThread(() -> {
                String mine = installed(a);
                AlertDialog.Builder b = new AlertDialog.Builder(a,
                        android.R.style.Theme_Material_Dialog_Alert).setTitle("Updates")
                        .setNegativeButton("Close", null);
                // Three outcomes: no answer, not newer than the installed version, or newer.
                if (got == null) b.setMessage("Could not check for updates. Try again later.");
                else if (!newer(got[0], mine)) b.setMessage("You have the newest version, " + mine + ".");
                else {
                    b.setMessage("Version " + got[0] + " is out. You have " + mine + ".");
                    // Download is offered only when the answer had a link line.
                    if (!got[1].isEmpty()) b.setPositiveButton("Download", (d, w) -> {
                        // Starting the link can fail, for example when nothing handles the
                        // address. The tap then does nothing.
                        try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(got[1]))); }
                        catch (RuntimeException ignored) { }
                    });
                }
                b.show();
            });
        }).start();
    }
}
