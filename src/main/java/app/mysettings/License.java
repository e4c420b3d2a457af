/*
 * Loads the terms text from the app's assets and fills in the contact address from a string
 * resource. It then shows the text as selectable text in a scrolling dark dialog with one OK
 * button.
 */
package app.mysettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The app's terms of use, read from assets/LICENSE.txt and shown in a dialog. */
final class License {
    private License() {}

    static String text(Context c) {
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // The bytes are decoded only after all are read, so a UTF-8 character split across two
            // 4096-byte reads stays whole. Any failure to open or read gives an empty string,
            // which show then displays as an empty body.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) { return ""; }
    }

    static void show(Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // The sides get 20 dp of padding and the top and bottom half that: at density 2, p is 40
        // px and the vertical padding is 20 px.
        int p = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(p, p / 2, p, p / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }
}
