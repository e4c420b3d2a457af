/*
 * Turns the payee numbers from Cfg into links or app launches for two payment apps. swishNumber
 * normalises a raw number; vippsNumber and both URL builders rest on it, and cleanMessage limits
 * the message text. openSwish tries an https link and then a data link, each aimed at SWISH_PKG.
 * openVipps puts the number on the clipboard and starts the first installed app from VIPPS_PKGS,
 * because its launch intent carries no payment data. Both return 0, 1 or 2, so the caller can tell
 * a missing app from a bad number.
 */
package app.mysettings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Hands a payment over to the Swish or Vipps app, using the numbers from Cfg. */
final class Pay {
    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";

    // Apps that can take a Vipps payment, tried in this order.
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    /** A Swish number, reduced to the 46... form Swish expects, or empty if it is not one. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++)
            if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        // Example: "070-123 45 67" keeps the digits 0701234567, and the leading 0 becomes 46,
        // giving 46701234567. "0046..." drops its first two zeros, and "+46..." is already in 46
        // form; a trunk zero written after 46, as in "+46 (0)70...", is dropped. Anything that is
        // not 46 followed by 8 to 10 digits, including empty input, gives an empty string.
        String s = d.toString();
        if (s.startsWith("0046")) s = s.substring(2);
        else if (s.startsWith("0")) s = "46" + s.substring(1);
        if (s.startsWith("460")) s = "46" + s.substring(3);
        return s.matches("46\\d{8,10}") ? s : "";
    }

    /** The Vipps number: the same digits as a Swish number, with a leading "+". */
    static String vippsNumber(String raw) {
        String s = swishNumber(raw);
        return s.isEmpty() ? "" : "+" + s;
    }

    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // Keeps letters, digits and the listed punctuation and drops everything else. It stops
        // once 50 characters are kept, and the trim may then make the result shorter.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char c = m.charAt(i);
            if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
        }
        return b.toString().trim();
    }

    /** The Swish link for a payment to the number, with the message if there is one. */
    static String swishUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        return "https://app.swish.nu/1/p/sw/?sw=" + n
                + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** The swish://payment form of the same payment, tried when swishUrl does not open. */
    static String swishDataUrl(String number, String message) {
        String n = swishNumber(number);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(message);
        // Both the payee and the message are marked not editable, and the whole JSON text is
        // percent-encoded into the data parameter.
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    static boolean installed(Context c, String pkg) {
        // Any lookup failure counts as not installed, including a runtime error from the package
        // manager.
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** Opens Swish with the payment filled in. Returns 0 if it opened, 1 if Swish is not
     *  installed, 2 if there is no valid number or it could not be opened. */
    static int openSwish(Activity a, String message) {
        String url = swishUrl(Cfg.swishRaw(), message);
        if (url.isEmpty()) return 2;
        if (!installed(a, SWISH_PKG)) return 1;
        // The data link is tried only if starting the https link throws. Both intents are
        // restricted to SWISH_PKG, so no other app or browser receives them.
        String[] tries = {url, swishDataUrl(Cfg.swishRaw(), message)};
        for (String u : tries) {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))
                        .setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException ignored) { }
        }
        return 2;
    }

    /** Copies the Vipps number to the clipboard, marked sensitive, and opens the first
     *  installed Vipps app. Returns 0 if it opened, 1 if none is installed, 2 otherwise. */
    static int openVipps(Activity a) {
        String number = vippsNumber(Cfg.vippsRaw());
        if (number.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return 2;
        // The number goes to the clipboard only once a launch intent exists, just before the app
        // is started.
        copySensitive(a, number);
        try { a.startActivity(launch); return 0; }
        catch (ActivityNotFoundException | SecurityException e) { return 2; }
    }

    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // From API 33 the clip is flagged sensitive, so the system can hide its content in
        // clipboard previews; older versions get a plain clip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
