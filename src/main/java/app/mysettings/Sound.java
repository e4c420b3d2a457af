/*
 * Moves sound state between the phone and Setups.Setup. capture reads each stream in STREAMS, the
 * ringer mode and the three default sounds. apply writes a setup back in this order: ringer mode,
 * then volumes, then default sounds, and it reports what lacked permission. Saved sound uris go
 * through title and find, so a setup from another phone lands on a sound with the same title or
 * leaves that default unchanged.
 */
package app.mysettings;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

/** Reads and applies the phone's volumes, ringer mode and default sounds. */
final class Sound {
    private Sound() {}

    static final int[] STREAMS = {AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM};

    /** The name a sound shows as: "Silent" for none, and a fixed phrase when the system
     *  gives no readable title. */
    static String title(Context c, String uri) {
        if (uri == null || uri.isEmpty()) return "Silent";
        try {
            Ringtone t = RingtoneManager.getRingtone(c, Uri.parse(uri));
            String name = t == null ? "" : t.getTitle(c);
            // A raw uri, a resource path or a bare number in place of a title counts as unreadable
            // and is replaced by the fixed phrase, as is any runtime error.
            if (name == null || name.isEmpty() || name.startsWith("content:")
                    || name.startsWith("android.resource:") || name.matches("\\d+"))
                name = "the app's own sound";
            return name;
        } catch (RuntimeException e) { return "the app's own sound"; }
    }

    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE,
            RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

    static Setups.Setup capture(Context c, String name) {
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        Setups.Setup s = new Setups.Setup();
        s.name = name;
        for (int i = 0; i < STREAMS.length; i++) s.volume[i] = audio.getStreamVolume(STREAMS[i]);
        s.mode = audio.getRingerMode();
        for (int i = 0; i < TYPES.length; i++) {
            Uri u = RingtoneManager.getActualDefaultRingtoneUri(c, TYPES[i]);
            s.uri[i] = u == null ? "" : u.toString();
            // A null default uri is stored as an empty string with the title Silent.
            s.title[i] = u == null ? "Silent" : title(c, s.uri[i]);
        }
        return s;
    }

    /** Applies a setup. Returns what could not be set for lack of permission: "quiet",
     *  "sounds", both, or an empty string. */
    static String apply(Context c, Setups.Setup s) {
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        NotificationManager notes = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        String missing = "";
        // The system can refuse a ringer change that touches Do Not Disturb, and that refusal
        // marks quiet.
        try { audio.setRingerMode(s.mode); } catch (SecurityException e) { missing = "quiet"; }
        // Ring and notification volumes are only set in normal ringer mode.
        for (int i = 0; i < STREAMS.length; i++) {
            if (i < 2 && s.mode != AudioManager.RINGER_MODE_NORMAL) continue;
            // A saved volume above this phone's maximum is clamped; for example, 15 becomes 7
            // where the maximum is 7. Flag 0 shows no volume UI. A refused change counts as quiet
            // only when notification policy access is not granted.
            try { audio.setStreamVolume(STREAMS[i],
                    Math.min(s.volume[i], audio.getStreamMaxVolume(STREAMS[i])), 0); }
            catch (SecurityException e) { if (notes == null
                    || !notes.isNotificationPolicyAccessGranted()) missing = "quiet"; }
        }
        boolean differ = false;
        Setups.Setup now = capture(c, "");
        for (int i = 0; i < TYPES.length; i++) differ |= !now.uri[i].equals(s.uri[i]);
        if (differ) {
            // Example: a missing value of "" becomes "sounds", and "quiet" becomes "quiet sounds".
            if (!Settings.System.canWrite(c)) missing = (missing + " sounds").trim();
            else for (int i = 0; i < TYPES.length; i++) {
                if (now.uri[i].equals(s.uri[i])) continue;
                // The saved uri may not point to the same sound here, so it is checked by title.
                Uri u = s.uri[i].isEmpty() ? null : find(c, TYPES[i], s.uri[i], s.title[i]);
                if (u != null || s.uri[i].isEmpty())
                    RingtoneManager.setActualDefaultRingtoneUri(c, TYPES[i], u);
            }
        }
        return missing;
    }

    private static Uri find(Context c, int type, String uri, String title) {
        // The saved uri is used as it is only when it has a readable title here equal to the saved
        // title.
        String here = title(c, uri);
        if (!here.equals("the app's own sound") && here.equals(title)) return Uri.parse(uri);
        // Otherwise look for a sound of this type with the same title.
        try {
            RingtoneManager all = new RingtoneManager(c);
            all.setType(type);
            // Returns the first sound of this type whose title matches exactly; a query failure
            // counts as not found. The cursor is closed either way.
            try (Cursor cursor = all.getCursor()) {
                while (cursor.moveToNext())
                    if (title.equals(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX)))
                        return all.getRingtoneUri(cursor.getPosition());
            }
        } catch (RuntimeException ignored) { }
        return null; // not found; the caller leaves the current sound as it is
    }
}
