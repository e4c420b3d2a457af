/*
 * Builds the About dialog in code. It is a centred vertical column with an emoji, the name and
 * version, a tagline and the contact string resource, followed by up to two payment buttons. Each
 * button is added only when Pay reports its app available. Its click hands Pay's open result to
 * tell, which turns that code into a long toast.
 */
package app.mysettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** Who made the app, how to reach them, and how to support them. */
final class About {
    private About() {}

    /**
     * Builds a new view tree on each call, so every size goes through Ui.dp and Ui.text and
     * follows the current Ui.k. The dialog is attached to a, so a must be a live activity.
     */
    static void show(Activity a, String emoji, String name, String version, String tagline) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        // 20 dp on every side, scaled by Ui.k and screen density.
        int pad = Ui.dp(a, 20);
        body.setPadding(pad, pad, pad, pad);
        body.addView(Ui.text(a, emoji, 40, Ui.TEXT, false));
        body.addView(Ui.text(a, name + " " + version, 20, Ui.TEXT, true));
        body.addView(Ui.text(a, tagline, 14, Ui.DIM, false));
        body.addView(Ui.text(a, a.getString(R.string.contact_email), 14, Ui.ACCENT, false));
        // The open call runs inside the click lambda, so the app is launched first and the toast
        // text is then chosen from the code it returns.
        if (Pay.swishAvailable())
            body.addView(Ui.button(a, "Swish", Ui.ACCENT, Color.BLACK,
                    v -> tell(a, "Swish", "Swish is opening.", Pay.openSwish(a, "Thanks for " + name))),
                    Ui.lpMargin(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 12, 0, 0));
        if (Pay.vippsAvailable())
            body.addView(Ui.button(a, "Vipps", Ui.ACCENT, Color.BLACK,
                    v -> tell(a, "Vipps", "Vipps is opening. The number is on the clipboard.",
                            Pay.openVipps(a))),
                    Ui.lpMargin(a, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        // A null listener makes Close only dismiss the dialog. Taps on the payment buttons inside
        // the body leave it open.
        new AlertDialog.Builder(a, android.R.style.Theme_Material_Dialog_Alert)
                .setView(body).setPositiveButton("Close", null).show();
    }

    /** Pay's answer: 0 opened, 1 not installed, 2 could not be opened. */
    private static void tell(Activity a, String app, String opened, int result) {
        // Any code other than 0 or 1 falls to the last branch and reads as could not be opened.
        // For example, a result of 1 for Vipps gives "Vipps is not installed.".
        String s = result == 0 ? opened
                : result == 1 ? app + " is not installed." : app + " could not be opened.";
        Toast.makeText(a, s, Toast.LENGTH_LONG).show();
    }
}
