/*
 * Holds the shared palette, a global scale k, and the view builders the screens use. dp and text
 * both multiply by k, so setting k before views are built enlarges everything made afterwards.
 * Views that already exist keep their old size. button is a bold centred text with a pressable
 * background, and chip is a button recoloured and repadded by its on state.
 */
package app.mysettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Colours, sizes and the few kinds of view every screen is built from. */
final class Ui {
    private Ui() {}

    /**
     * Colours are ARGB ints with full alpha.
     */
    static final int BG = 0xFF121212, TEXT = 0xFFE8E8E8, DIM = 0xFF9E9E9E,
            ACCENT = 0xFF80CBC4, CARD = 0xFF1E1E1E, BTN = 0xFF2E2E2E;

    /** Scale of text and padding: 1.2 on a tablet. */
    static float k = 1f;

    /**
     * Multiplies by k and the display density, then rounds. For example, 20 at k 1.2 and density 2
     * gives 48 pixels.
     */
    static int dp(Context c, int v) {
        return Math.round(v * k * c.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context c, String s, int sp, int colour, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // k is applied once, when the view is created. Sizes are in scaled pixels, so the user's
        // font scale also applies.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * k);
        t.setTextColor(colour);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    /**
     * Margins are given in dp and pass through dp, so they scale with k like padding. The order is
     * left, top, right, bottom.
     */
    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = lp(w, h, weight);
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    static TextView button(Context c, String label, int bg, int fg, View.OnClickListener click) {
        TextView t = text(c, label, 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        // 10 dp corner radius. The background is replaced by a state list, so the pressed shade
        // works without a theme.
        pressable(t, bg, 10, c);
        t.setOnClickListener(click);
        return t;
    }

    static View chip(Context c, String label, boolean on, View.OnClickListener click) {
        // Selected chips get accent with black text. Others get the button grey with normal text.
        TextView t = button(c, label, on ? ACCENT : BTN, on ? Color.BLACK : TEXT, click);
        t.setSelected(on);
        // Replaces button's 14 dp horizontal padding with 6 dp. Top and bottom stay at 10.
        t.setPadding(dp(c, 6), dp(c, 10), dp(c, 6), dp(c, 10)); // four fit on a narrow phone
        return t;
    }

    /** A rounded background in the colour, a lighter one while pressed. */
    static void pressable(View v, int colour, int radiusDp, Context c) {
        StateListDrawable s = new StateListDrawable();
        // Alpha is forced opaque. The loop covers the blue, green and red bytes and moves each a
        // quarter of the way to 255 with integer division.
        int lighter = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int part = (colour >> shift) & 0xFF;
            // Example: a byte of 0x2E (46) becomes 46 + 209 / 4 = 98 (0x62), so BTN 0xFF2E2E2E
            // lightens to 0xFF626262.
            lighter |= (part + (255 - part) / 4) << shift;
        }
        // The pressed state is added first because a state list takes the first match. The empty
        // state set added next matches every state and would otherwise win.
        s.addState(new int[]{android.R.attr.state_pressed}, round(c, lighter, radiusDp));
        s.addState(new int[0], round(c, colour, radiusDp));
        v.setBackground(s);
    }

    private static GradientDrawable round(Context c, int colour, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(colour);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }
}
