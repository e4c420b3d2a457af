/*
 * Builds the whole settings screen in code: a header with a menu button, a row of four tab chips,
 * and a scrolling page that is redrawn for the chosen tab. build() creates every view again and
 * ends in show(), which empties the page and fills it through apps(), sounds(), quiet() or
 * saved(). Those methods add rows with card(), note(), heading() and action(). Setups are kept as
 * JSON under "setups" in the "mysettings" preferences and always pass through setups() and
 * store(). send() exports them, with the app list and the settings inside apps, as text; load()
 * reads such text back, from the Load dialog or from text shared to this screen.
 */
package app.mysettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The door in. One screen with four tabs.
 *  The chosen tab is kept when the screen turns. */
public class MainActivity extends Activity {

    /**
     * Each pair is {key, label}. The key is what tab holds and what show() switches on; the label
     * is the chip text. A key that show() does not know falls to the apps page.
     */
    private static final String[][] TABS = {
        {"apps", "Apps"}, {"sounds", "Sounds"}, {"quiet", "Quiet"}, {"saved", "Saved"},
    };

    /**
     * Holds the "screen" size choice and the "setups" JSON. It is set in onCreate before build(),
     * because tablet() reads it.
     */
    private SharedPreferences prefs;
    /**
     * Key of the visible tab, one of the TABS keys. onSaveInstanceState saves it and onCreate
     * restores it, so a recreated screen opens on the same tab.
     */
    String tab = "apps";
    /**
     * Column inside the scroll view that show() clears and refills. It is null until the first
     * build(), which is why show() checks it.
     */
    private LinearLayout page;
    /**
     * Replaced by a new ScrollView on every build().
     */
    private ScrollView scroll;
    /** show only my apps, or all of them */
    private boolean onlyMine = true;

    /**
     * The tab is restored before build(), so the right chip is highlighted at once.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("mysettings", MODE_PRIVATE);
        if (state != null) tab = state.getString("tab", "apps");
        build();
        // Shared text is loaded only on a fresh start; when the screen is recreated, state is
        // non-null and the same intent is not loaded a second time.
        if (state == null) shared(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Stored under "tab", the key onCreate reads back with "apps" as its fallback.
        out.putString("tab", tab);
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent() calls return this newest intent, not the one the
        // screen was started with.
        setIntent(i);
        shared(i);
    }

    /** shared text may hold a setups message; it is loaded at once. */
    private void shared(Intent i) {
        // Only ACTION_SEND is handled. A null intent or any other action is ignored.
        if (i == null || !Intent.ACTION_SEND.equals(i.getAction())) return;
        CharSequence text = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // A missing EXTRA_TEXT becomes "", so load() always receives a non-null string.
        load(text == null ? "" : text.toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
        // The callback wraps its work in runOnUiThread, so views are only touched on the UI
        // thread. It redraws only while the Sounds tab is showing; the other tabs pick up new data
        // the next time show() runs.
        SeenService.watcher = () -> runOnUiThread(() -> { if (tab.equals("sounds")) show(); });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redrawing on resume brings in changes made on the system settings pages that start()
        // opened, once the user comes back.
        show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing the static field in onStop stops the service from calling a stopped screen, and
        // releases the lambda that holds this activity.
        SeenService.watcher = null;
    }

    /** turning the phone must not fold the screen away */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Runs only for configuration changes the activity is declared to handle itself.
        // Rebuilding recomputes tablet() and Ui.k for the new width, and tab survives because it
        // is a field.
        super.onConfigurationChanged(newConfig);
        build();
    }

    // screen size, and how to fit it

    private boolean tablet() {
        // "phone" and "tablet" force a size. Any other value, including the "auto" default, goes
        // by smallestScreenWidthDp. For example, 600dp counts as a tablet and 411dp as a phone.
        String s = prefs.getString("screen", "auto");
        if (s.equals("phone")) return false;
        if (s.equals("tablet")) return true;
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void build() {
        // Ui.k is set before any view is made, so every Ui call below sees the new factor: 1.2 on
        // a tablet, 1 otherwise.
        Ui.k = tablet() ? 1.2f : 1f;

        LinearLayout root = column();
        root.setBackgroundColor(Ui.BG);
        // Pads the root by the system bars and the display cutout, so no content sits under them.
        // The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, in) -> {
            Insets bars = in.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return in;
        });

        LinearLayout head = row();
        head.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 8), 0);
        TextView title = Ui.text(this, getString(R.string.app_name), 22, Ui.TEXT, true);
        title.setSingleLine(true);  // keep the title on one line
        title.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 lets the title take whatever space the menu button leaves. An
        // overlong name is cut with an ellipsis instead of pushing the button off the screen.
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView menu = Ui.button(this, "⋮", Ui.BG, Ui.TEXT, v -> menu());
        menu.setContentDescription("Menu");
        head.addView(menu);
        root.addView(head);

        LinearLayout tabs = row();
        tabs.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        for (String[] t : TABS) {
            // A chip is highlighted when its key equals tab. A tap rebuilds the whole screen so
            // that the highlight moves to the new chip.
            tabs.addView(Ui.chip(this, t[1], tab.equals(t[0]), v -> {
                tab = t[0];
                scroll = null;
                build();
                show();
            }), Ui.lpMargin(this, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 3, 0, 3, 0));
        }
        root.addView(tabs);

        scroll = new ScrollView(this);
        page = column();
        page.setPadding(Ui.dp(this, 12), Ui.dp(this, 4), Ui.dp(this, 12), Ui.dp(this, 16));
        scroll.addView(page);
        // Height 0 with weight 1 makes the scroll view fill all the height left below the header
        // and the tabs.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        show();
    }

    private void show() {
        if (page == null) return;
        // Every tab method only appends to page, so without this clear the rows of earlier draws
        // would pile up.
        page.removeAllViews();
        switch (tab) {
            case "sounds": sounds(); break;
            case "quiet": quiet(); break;
            case "saved": saved(); break;
            default: apps();
        }
    }

    // helpers

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setGravity(Gravity.CENTER_VERTICAL);
        // Turning off baseline alignment keeps children centred vertically, instead of lining them
        // up by the baselines of their text.
        l.setBaselineAligned(false);
        return l;
    }

    private void note(String s) {
        TextView t = Ui.text(this, s, 14, Ui.DIM, false);
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 8));
        page.addView(t);
    }

    private void heading(String s) {
        TextView t = Ui.text(this, s, 16, Ui.ACCENT, true);
        t.setPadding(Ui.dp(this, 4), Ui.dp(this, 12), 0, Ui.dp(this, 6));
        page.addView(t);
    }

    /**
     * Accent buttons get black text and all others get Ui.TEXT.
     */
    private void action(String label, int bg, Runnable what) {
        page.addView(Ui.button(this, label, bg, bg == Ui.ACCENT ? Color.BLACK : Ui.TEXT,
                v -> what.run()), Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));
    }

    /** One card: icon, a title and the lines under it. */
    private LinearLayout card(Drawable icon, String title, String sub, Runnable tap) {
        LinearLayout line = row();
        line.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        Ui.pressable(line, Ui.CARD, 12, this);
        // A null icon leaves the row without an image, an empty sub leaves out the second line,
        // and a null tap leaves the row without a click listener.
        if (icon != null) {
            ImageView img = new ImageView(this);
            img.setImageDrawable(icon);
            line.addView(img, Ui.lpMargin(this, Ui.dp(this, 40), Ui.dp(this, 40), 0, 0, 0, 12, 0));
        }
        LinearLayout text = column();
        text.addView(Ui.text(this, title, 16, Ui.TEXT, true));
        if (!sub.isEmpty()) text.addView(Ui.text(this, sub, 13, Ui.DIM, false));
        line.addView(text, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (tap != null) line.setOnClickListener(v -> tap.run());
        page.addView(line, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 4));
        return line;
    }

    private Drawable iconOf(String pkg) {
        // A package that cannot be found, for example one uninstalled since it was seen, gives
        // null, and card() then shows no image.
        try { return getPackageManager().getApplicationIcon(pkg); }
        catch (PackageManager.NameNotFoundException e) { return null; }
    }

    private String nameOf(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            // Falls back to the package name itself when the package is not installed, so entries
            // for removed apps still get a title.
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (PackageManager.NameNotFoundException e) { return pkg; }
    }

    // TAB 1: apps, and what they may do

    private void apps() {
        LinearLayout which = row();
        // Two chips built from a boolean array; the one equal to onlyMine is highlighted. A tap
        // only redraws the page, not the whole screen.
        for (boolean mine : new boolean[]{true, false})
            which.addView(Ui.chip(this, mine ? "My apps" : "All apps", onlyMine == mine, v -> {
                onlyMine = mine;
                show();
            }), Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8, 0));
        page.addView(which, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 4));

        List<Apps.App> list = Apps.list(this, onlyMine);
        int on = 0;
        // Counts apps whose notifications flag is set. For example, 30 apps with 12 allowed gives
        // "30 apps, 12 may send notifications".
        for (Apps.App a : list) if (a.notifications) on++;
        note(list.size() + " apps, " + on + " may send notifications. Tap one to change what it may do.");

        // The version follows the name after two spaces, and only when it is non-empty.
        for (Apps.App a : list)
            card(iconOf(a.pkg), a.name + (a.version.isEmpty() ? "" : "  " + a.version),
                    a.line(), () -> appWindow(a));
    }

    /** One app. What it does first, the buttons that change anything later. */
    private void appWindow(Apps.App a) {
        LinearLayout body = column();
        int pad = Ui.dp(this, 16);
        body.setPadding(pad, Ui.dp(this, 6), pad, pad);
        ScrollView s = new ScrollView(this);
        s.addView(body);

        // The dialog is created, not shown, before the buttons are added, because button() needs d
        // so that each tap can dismiss it.
        AlertDialog d = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(a.name).setView(s)
                .setNegativeButton("Close", null).create();

        body.addView(Ui.text(this, a.line(), 14, Ui.DIM, false));
        if (AppSettings.has(this, a.pkg))
            body.addView(Ui.text(this,
                    "The settings inside it go along in your copy.", 14, Ui.DIM, false));

        // every sound this app has made, and what a tap makes of it
        for (SeenService.Seen seen : SeenService.all(this)) {
            // SeenService.all returns entries for every app, so only those of this package become
            // buttons, each one opening its channel page.
            if (!seen.pkg.equals(a.pkg)) continue;
            body.addView(button(d, seen.name + ": " + describe(seen), () -> channelPage(seen)));
        }
        body.addView(button(d, "Notification settings", () -> notificationPage(a.pkg)));
        body.addView(button(d, "Permissions and battery", () -> appPage(a.pkg)));
        Intent open = getPackageManager().getLaunchIntentForPackage(a.pkg);
        // "Open the app" appears only when the app has a launch intent and is not this app itself.
        if (open != null && !a.pkg.equals(getPackageName()))
            body.addView(button(d, "Open the app", () -> start(open)));
        d.show();
    }

    private View button(AlertDialog d, String label, Runnable what) {
        // The dialog is dismissed before the action runs, so it is gone when a settings page
        // opens.
        TextView t = Ui.button(this, label, Ui.BTN, Ui.TEXT, v -> { d.dismiss(); what.run(); });
        t.setLayoutParams(Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        return t;
    }

    // does this app have the right of notice access at all?

    boolean listening() {
        // A null value means that no listener is enabled. Otherwise this is a substring test for
        // this app's SeenService component name in its flattened form.
        String all = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return all != null && all.contains(new ComponentName(this, SeenService.class).flattenToString());
    }

    private String describe(SeenService.Seen s) {
        // IMPORTANCE_NONE reads "turned off" whatever the sound. Otherwise loud() chooses between
        // the sound's title and "silent". A loud channel that passes Do Not Disturb gives "sound:
        // <title> · gets through Do Not Disturb".
        String sound = s.importance == NotificationManager.IMPORTANCE_NONE
                ? "turned off"
                : s.loud() ? "sound: " + Sound.title(this, s.sound) : "silent";
        return sound + (s.passes ? " · gets through Do Not Disturb" : "");
    }

    // TAB 2: which app makes which sound

    private String soundFilter = "all";

    private void sounds() {
        // Without notification access there is nothing to list, so the page shows how to grant it
        // and returns before the filter chips.
        if (!listening()) {
            note("To see which apps make which sound, and which get through Do Not Disturb, "
                    + "the app needs \"notification access\". It then notes the app, the kind of "
                    + "notification and its sound each time something arrives. The text of a "
                    + "notification is never read or kept, and nothing leaves the phone.");
            action("Allow notification access", Ui.ACCENT, () ->
                    start(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")));
            note("Is the switch grey (\"restricted setting\")? Android does that to apps "
                    + "installed from a file. Open this app's page below, tap ⋮ at the top "
                    + "right, choose \"Allow restricted settings\", then try again.");
            action("This app's page", Ui.BTN, () -> appPage(getPackageName()));
            return;
        }

        LinearLayout which = row();
        // Filter keys: "all" skips nothing, "loud" keeps entries where loud() is true, and
        // "passes" keeps entries that get through Do Not Disturb.
        String[][] filters = {{"all", "All"}, {"loud", "With sound"}, {"passes", "Gets through"}};
        for (String[] s : filters)
            which.addView(Ui.chip(this, s[1], soundFilter.equals(s[0]), v -> {
                soundFilter = s[0];
                show();
            }), Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8, 0));
        page.addView(which, Ui.lpMargin(this, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 4));

        List<SeenService.Seen> all = SeenService.all(this);
        int shown = 0;
        for (SeenService.Seen s : all) {
            if (soundFilter.equals("loud") && !s.loud()) continue;
            if (soundFilter.equals("passes") && !s.passes) continue;
            shown++;
            // s.last is a millisecond time. It is shown in the phone's own date and time formats.
            String when = DateFormat.getDateFormat(this).format(new Date(s.last)) + " "
                    + DateFormat.getTimeFormat(this).format(new Date(s.last));
            card(iconOf(s.pkg), nameOf(s.pkg) + " · " + s.name,
                    describe(s) + "\n" + when, () -> channelPage(s));
        }
        // A zero count can mean an empty store or a filter that hides everything; all.isEmpty()
        // tells the two apart for the note.
        if (shown == 0)
            note(all.isEmpty()
                    ? "Nothing seen yet. The list grows as notifications arrive."
                    : "None of this kind seen yet.");
        else
            note("Tap a line to change its sound or whether it may disturb. The list shows what "
                    + "has arrived since you allowed it.");
        // The clear button appears only when something is stored. After clearing, the page is
        // redrawn at once.
        if (!all.isEmpty())
            action("Empty the list", Ui.BTN, () -> {
                SeenService.clear(this);
                show();
            });
    }

    // TAB 3: silence and Do Not Disturb

    private void quiet() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Filters other than the four named here, such as INTERRUPTION_FILTER_UNKNOWN, read as
        // "unknown".
        int filter = nm.getCurrentInterruptionFilter();
        String now;
        if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) now = "off - everything may disturb";
        else if (filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY) now = "on - only what you have allowed";
        else if (filter == NotificationManager.INTERRUPTION_FILTER_ALARMS) now = "on - only alarms";
        else if (filter == NotificationManager.INTERRUPTION_FILTER_NONE) now = "on - total silence";
        else now = "unknown";

        // Null icon, empty sub and null tap give a plain status row that does nothing when tapped.
        card(null, "Do Not Disturb is " + now, "", null);

        // Lead the user to the page where the buttons are. If the phone lacks that page,
        // the sound settings open instead.
        action("Do Not Disturb settings: people, apps, calls", Ui.ACCENT, () -> {
            // startActivity is called directly, not through start(), because start() would turn a
            // failure into a toast instead of falling back.
            try { startActivity(new Intent("android.settings.ZEN_MODE_SETTINGS")); }
            catch (RuntimeException e) { start(new Intent(Settings.ACTION_SOUND_SETTINGS)); }
        });
        action("Sound and vibration settings", Ui.BTN, () ->
                start(new Intent(Settings.ACTION_SOUND_SETTINGS)));

        heading("Seen getting through Do Not Disturb");
        int n = 0;
        for (SeenService.Seen s : SeenService.all(this)) {
            // Only entries marked as passing are listed here. The count n decides whether the
            // empty-list note appears.
            if (!s.passes) continue;
            n++;
            card(iconOf(s.pkg), nameOf(s.pkg) + " · " + s.name, describe(s), () -> channelPage(s));
        }
        if (n == 0)
            note(listening()
                    ? "None seen yet."
                    : "Allow notification access under Sounds to fill this list.");
    }

    // TAB 4: setups, and the settings inside your apps

    private List<Setups.Setup> setups() {
        // "[]" is the fallback when nothing has been stored, so fromJson gets an empty JSON array
        // instead of null.
        return Setups.fromJson(prefs.getString("setups", "[]"));
    }

    private void store(List<Setups.Setup> list) {
        // The whole list is written back as one JSON string. apply() writes asynchronously, while
        // the in-memory preferences update at once.
        prefs.edit().putString("setups", Setups.toJson(list)).apply();
    }

    private void saved() {
        // A setup keeps the volume of each kind, whether the phone rings, buzzes or is silent,
        // and the sound each one uses.
        note("A setup remembers the volumes, silent or vibrate, and the ringtone, notification "
                + "and alarm sounds.");
        action("Save how the phone sounds now", Ui.ACCENT, this::saveWindow);

        for (Setups.Setup s : setups()) {
            // volumes and titles: 0 ring, 1 notification, 2 media, 3 alarm
            String sub = (s.mode == AudioManager.RINGER_MODE_SILENT ? "silent"
                            : s.mode == AudioManager.RINGER_MODE_VIBRATE ? "vibrate"
                            : "ring " + s.volume[0] + " · notices "
                            + s.volume[1])
                    + " · media " + s.volume[2]
                    + " · alarm " + s.volume[3]
                    + "\nRingtone: " + s.title[0]
                    + "\nNotices: " + s.title[1];
            // Other modes show the ring and notice volumes; silent or vibrate replace them. For
            // example, normal mode with volumes 5, 3, 7, 4 reads "ring 5 · notices 3 · media 7 ·
            // alarm 4".
            card(null, s.name, sub, () -> setupWindow(s));
        }

        heading("Settings inside your apps");
        List<String> can = new ArrayList<>();
        // insideApps() actually takes the settings from each app; only the names are used here.
        for (Setups.Inside i : insideApps()) can.add(i.name);
        note(can.isEmpty()
                ? "None of your installed apps can hand over its settings yet."
                : "These go along in the copy: " + TextUtils.join(", ", can)
                        + ". Codes and keys are never included.");

        heading("Keep a copy somewhere else");
        note("Sends your setups, the list of your apps and their settings as a message, for "
                + "example to your own notes in the Kvarn chat, so that you have them there. "
                + "To bring it back, copy the message and press Load.");
        action("Send a copy…", Ui.BTN, this::send);
        action("Load a copy…", Ui.BTN, this::loadWindow);
    }

    private FixedCursorEditText field(String hint, String text) {
        FixedCursorEditText e = new FixedCursorEditText(this);
        e.setHint(hint);
        e.setText(text);
        e.setTextColor(Ui.TEXT);
        e.setHintTextColor(Ui.DIM);
        return e;
    }

    /**
     * done runs only when the positive button is pressed. Cancel just closes the dialog.
     */
    private void ask(String title, View body, String yes, Runnable done) {
        LinearLayout box = column();
        box.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), 0);
        box.addView(body);
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title).setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton(yes, (d, w) -> done.run())
                .show();
    }

    private void saveWindow() {
        FixedCursorEditText name = field("Name, for example Home or Work", "");
        name.setSingleLine(true);
        ask("Save this setup", name, "Save", () -> {
            String n = name.getText().toString().trim();
            // A blank name gets a counted default: with two setups stored, the new one is called
            // "Setup 3".
            if (n.isEmpty()) n = "Setup " + (setups().size() + 1);
            save(n);
        });
    }

    /**
     * Captures the current sound state under the given name and merges it into the stored list
     * through Setups.merge. It then stores the list and redraws.
     */
    void save(String name) {
        List<Setups.Setup> list = setups();
        List<Setups.Setup> one = new ArrayList<>();
        one.add(Sound.capture(this, name));
        Setups.merge(list, one);
        store(list);
        show();
    }

    private void setupWindow(Setups.Setup s) {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(s.name).setMessage("Use this setup now?")
                .setPositiveButton("Use it", (d, w) -> use(s))
                .setNegativeButton("Cancel", null)
                .setNeutralButton("Delete", (d, w) -> {
                    List<Setups.Setup> list = setups();
                    // Deletes by name, so every stored setup with that name is removed.
                    list.removeIf(x -> x.name.equals(s.name));
                    store(list);
                    show();
                })
                .show();
    }

    private void use(Setups.Setup s) {
        // apply returns a description of what is missing, and an empty string means the setup was
        // fully applied. The page is redrawn in either case.
        String missing = Sound.apply(this, s);
        show();
        if (missing.isEmpty()) {
            toast(s.name + " is in use.");
            return;
        }
        // Both permissions are given by hand in the phone's settings; this only opens the page.
        boolean quiet = missing.contains("quiet");
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("One permission is missing")
                .setMessage(quiet
                        ? "To make the phone silent or loud again, allow \"Do Not Disturb access\" "
                                + "for this app. Then use the setup again."
                        : "To change the ringtone and the other sounds, allow \"Change system "
                                + "settings\" for this app. Then use the setup again.")
                .setPositiveButton("Open", (d, w) -> start(quiet
                        ? new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        : new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName()))))
                .setNegativeButton("Not now", null)
                .show();
    }

    // what leaves the phone, and what comes back

    private List<Setups.Kept> myApps() {
        List<Setups.Kept> out = new ArrayList<>();
        // Only the user's own apps (onlyMine true) are copied into Kept records, including each
        // app's "may" list.
        for (Apps.App a : Apps.list(this, true)) {
            Setups.Kept k = new Setups.Kept();
            k.pkg = a.pkg;
            k.name = a.name;
            k.version = a.version;
            k.notifications = a.notifications;
            k.may.addAll(a.may);
            out.add(k);
        }
        return out;
    }

    private List<Setups.Inside> insideApps() {
        List<Setups.Inside> out = new ArrayList<>();
        for (Apps.App a : Apps.list(this, true)) {
            // This app's own settings are not taken along.
            String s = a.pkg.equals(getPackageName()) ? null : AppSettings.take(this, a.pkg);
            // A null result from take means the app hands over nothing, so it is left out.
            if (s != null) out.add(new Setups.Inside(a.pkg, a.name, s));
        }
        return out;
    }

    /**
     * The time stamp uses a fixed pattern with Locale.US, so its digits and layout do not depend
     * on the phone's language.
     */
    private void send() {
        // The user chooses where the copy goes in Android's own picker.
        String text = Setups.export(setups(), myApps(), insideApps(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()));
        // createChooser always shows the system picker, even when a default app is set for plain
        // text.
        start(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text), "Send a copy"));
    }

    private void loadWindow() {
        // A copy that sits in the clipboard is filled in already. The clipboard is only read
        // once the user has pressed Load.
        String start = "";
        // A missing clipboard service or an empty clip leaves the field blank. Only the first item
        // is read, and coerceToText turns non-text items into text.
        ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = cb == null ? null : cb.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0) {
            CharSequence t = clip.getItemAt(0).coerceToText(this);
            // The text is filled in only when it contains the marker that an exported copy
            // carries.
            if (t != null && t.toString().contains("ISSUSET1:")) start = t.toString();
        }
        FixedCursorEditText text = field("Paste the message here", start);
        // The pasted message can be long, so the field grows to six lines and scrolls after that.
        text.setMaxLines(6);
        ask("Load a copy", text, "Load", () -> load(text.getText().toString()));
    }

    /**
     * A null from Setups.read means that no list was found. A toast says so, and nothing is stored
     * or changed.
     */
    private void load(String text) {
        Setups.Loaded loaded = Setups.read(text);
        if (loaded == null) {
            toast("There is no saved list in that text.");
            return;
        }

        List<Setups.Setup> list = setups();
        Setups.merge(list, loaded.setups);
        store(list);
        // Switches to the saved tab and rebuilds before the summary dialog, so the merged setups
        // are visible behind it.
        tab = "saved";
        build();

        // The apps in the copy are compared with this phone, not copied over. The settings
        // inside the apps are given back only on request, and only to apps that can take them.
        List<String> differs = new ArrayList<>(Setups.compare(loaded.apps, myApps()));
        List<Setups.Inside> ready = new ArrayList<>();
        // Settings go to ready only when the app on this phone can take them. Otherwise they
        // become a line in the differences list.
        for (Setups.Inside i : loaded.inside) {
            if (AppSettings.has(this, i.pkg)) ready.add(i);
            else differs.add(i.name + ": install the newest version to get its settings back");
        }

        AlertDialog.Builder box = new AlertDialog.Builder(this,
                android.R.style.Theme_Material_Dialog_Alert);
        String said;
        // With no differences, a single reassuring line replaces the list of changes.
        if (differs.isEmpty()) said = "Your apps are as they were in the copy.";
        else said = "Compared with the copy:\n\n" + TextUtils.join("\n", differs);
        if (!ready.isEmpty()) {
            // Never without asking first.
            List<String> names = new ArrayList<>();
            for (Setups.Inside i : ready) names.add(i.name);
            said += "\n\nThe copy has settings for " + TextUtils.join(", ", names)
                    + ". Putting them back replaces the ones there now.";
            // Putting settings back is a separate neutral button on the summary dialog, so nothing
            // is written unless the user chooses it.
            box.setNeutralButton("Put settings back", (d, w) -> putBack(ready));
        }
        // The title counts loaded setups: one gives "1 setup loaded", zero or two give "setups
        // loaded".
        box.setTitle(loaded.setups.size()
                        + (loaded.setups.size() == 1 ? " setup loaded" : " setups loaded"))
                .setMessage(said)
                .setPositiveButton("Close", null)
                .show();
    }

    private void putBack(List<Setups.Inside> list) {
        List<String> done = new ArrayList<>();
        for (Setups.Inside i : list) {
            // A negative n means that the app could not be asked. Otherwise n is the count put
            // back: 3 gives "3 settings put back" and 1 gives "1 setting put back".
            int n = AppSettings.put(this, i.pkg, i.settings);
            done.add(i.name + (n < 0 ? ": could not be asked"
                    : ": " + n + (n == 1 ? " setting" : " settings") + " put back"));
        }
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle("App settings")
                .setMessage(TextUtils.join("\n", done))
                .setPositiveButton("Close", null)
                .show();
    }

    // intents: the same pages the settings list opens

    private void notificationPage(String pkg) {
        // EXTRA_APP_PACKAGE chooses which app's notification page opens.
        start(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, pkg));
    }

    private void channelPage(SeenService.Seen s) {
        // The channel id narrows the page to the one kind of notification that SeenService
        // recorded.
        start(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, s.pkg)
                .putExtra(Settings.EXTRA_CHANNEL_ID, s.channel));
    }

    private void appPage(String pkg) {
        // The "package:" URI names the app whose details page opens.
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + pkg)));
    }

    private void start(Intent i) {
        // Any RuntimeException, such as ActivityNotFoundException on a phone without that page,
        // becomes a toast instead of a crash.
        try { startActivity(i); } catch (RuntimeException e) { toast("The phone has no such page."); }
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    // menu: size, updates, terms, about

    private void menu() {
        // As in appWindow, the dialog is created first so that the chips and buttons inside it can
        // dismiss it.
        LinearLayout body = column();
        int pad = Ui.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);
        ScrollView s = new ScrollView(this);
        s.addView(body);
        AlertDialog d = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setView(s).setNegativeButton("Close", null).create();

        body.addView(Ui.text(this, "Screen", 13, Ui.DIM, false));
        LinearLayout screens = row();
        String[][] sizes = {{"auto", "Auto"}, {"phone", "Phone"}, {"tablet", "Tablet"}};
        for (String[] x : sizes)
            screens.addView(Ui.chip(this, x[1], prefs.getString("screen", "auto").equals(x[0]),
                    v -> {
                        prefs.edit().putString("screen", x[0]).apply();
                        d.dismiss();
                        build();
                    }), Ui.lpMargin(this, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 8, 6));
        body.addView(screens);

        body.addView(button(d, "Updates of this app · " + UpdateCheck.versionLine(this),
                () -> UpdateCheck.status(this)));
        body.addView(button(d, "Terms of use", () -> License.show(this)));
        body.addView(button(d, "About", () -> About.show(this, "🎛️", getString(R.string.app_name),
                "1.2", getString(R.string.about_tagline))));
        d.show();
    }
}
