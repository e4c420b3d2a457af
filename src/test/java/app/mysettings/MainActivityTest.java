/*
 * Drives MainActivity through its views with Robolectric. Helpers walk the view tree to read
 * texts, tap a view by the start of its text, and press dialog buttons. After each click they idle
 * the main looper so posted work runs before any assertion. Fake packages, permissions, a settings
 * provider, stored notification records and update servers are set up before launch, one test per
 * area of the app. Started activities are read from the shadow activity's queue.
 */
package app.mysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stand.SettingsProvider;
import stand.UpdateServer;

/** One test for each job, through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Walks the view tree depth first, parent before children in child order. The order of texts
     * therefore follows the layout, and indexOf comparisons on the joined string check what is
     * shown above what.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /**
     * Returns the first TextView, in the same walk order, whose text starts with the given prefix,
     * or null when none does.
     */
    private static TextView find(View v, String start) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), start);
            if (t != null) return t;
        }
        return null;
    }

    private static String screen(MainActivity a) {
        return String.join("\n", texts(a.getWindow().getDecorView(), new ArrayList<>()));
    }

    /**
     * The most recently shown dialog in the process, so after a tap opens a new one this returns
     * the new one.
     */
    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    private static String dialogText() {
        return String.join("\n", texts(dialog().getWindow().getDecorView(), new ArrayList<>()));
    }

    /** Taps the first view showing a text that starts so, or the row it sits in. */
    private static void tap(View root, String start) {
        View v = find(root, start);
        // Fails with the prefix in the message instead of a null pointer in the loop below.
        assertNotNull(start + " not shown", v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        // Runs everything the click posted to the main thread, such as redraws and new dialogs,
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(MainActivity a, String start) { tap(a.getWindow().getDecorView(), start); }

    private static void press(int button) {
        // button is one of the AlertDialog BUTTON_ constants.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapInDialog(String start) { tap(dialog().getWindow().getDecorView(), start); }

    private static ActivityController<MainActivity> launch() {
        // setup carries the activity through create, start and resume, as a launcher start would.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    private static Context context() { return RuntimeEnvironment.getApplication(); }

    /**
     * Registers a package with versionName 2.0 and every listed permission marked granted. With no
     * permissions the arrays are empty.
     */
    static PackageInfo install(String pkg, String label, int flags, String... granted) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionName = "2.0";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.flags = flags;
        p.requestedPermissions = granted;
        p.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(p.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(context().getPackageManager()).installPackage(p);
        return p;
    }

    /**
     * Without this permission info, Apps.list cannot look up CAMERA and leaves it out of the
     * allowed labels.
     */
    private static void cameraIsDangerous() {
        PermissionInfo camera = new PermissionInfo();
        camera.name = Manifest.permission.CAMERA;
        camera.nonLocalizedLabel = "Camera";
        camera.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(context().getPackageManager()).addPermissionInfo(camera);
    }

    /** An app that hands over its settings through the stand-in provider. */
    private static SettingsProvider settingsApp(String pkg, String label) throws Exception {
        // The authority is pkg plus ".settings" and the provider's package is pkg, which matches
        // what AppSettings.has checks.
        PackageInfo p = install(pkg, label, 0);
        ProviderInfo info = new ProviderInfo();
        info.authority = pkg + ".settings";
        info.packageName = pkg;
        info.name = SettingsProvider.class.getName();
        info.applicationInfo = p.applicationInfo;
        shadowOf(context().getPackageManager()).addOrUpdateProvider(info);
        SettingsProvider provider = Robolectric.buildContentProvider(SettingsProvider.class).create(info).get();
        // Seeds two settings, so the copy shows theme dark for this app.
        provider.settings.put("theme", "dark").put("size", 3);
        return provider;
    }

    private static void allowNotificationAccess() {
        // Lists SeenService as an enabled notification listener in the secure settings the app
        // reads.
        Settings.Secure.putString(context().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context(), SeenService.class).flattenToString());
    }

    private static SeenService.Seen seen(String pkg, String name, String sound, boolean passes, long last) {
        SeenService.Seen s = new SeenService.Seen();
        // The channel id is the lowercased name, so Alarms becomes alarms, the id the channel
        // settings intent is expected to carry.
        s.pkg = pkg; s.channel = name.toLowerCase(); s.name = name; s.sound = sound;
        s.importance = NotificationManager.IMPORTANCE_HIGH; s.passes = passes; s.last = last;
        SeenService.keep(context(), s);
        return s;
    }

    /**
     * Takes the next started activity off Robolectric's queue, so each call returns a different
     * intent.
     */
    private static Intent next(MainActivity a) { return shadowOf(a).getNextStartedActivity(); }

    // 1. start

    @Test
    public void startShowsHeaderAndKeepsTheTabThroughRecreationAndTurning() {
        ActivityController<MainActivity> c = launch();
        String s = screen(c.get());
        for (String t : new String[]{"My Settings", "⋮", "Apps", "Sounds", "Quiet", "Saved"})
            assertTrue(t + " in " + s, s.contains(t));
        tap(c.get(), "Quiet");
        assertTrue(find(c.get().getWindow().getDecorView(), "Quiet").isSelected());
        // recreate builds a new activity instance, so Quiet still being selected shows that the
        // tab survives it.
        c.recreate();
        assertTrue(find(c.get().getWindow().getDecorView(), "Quiet").isSelected());
        assertTrue(screen(c.get()).contains("Do Not Disturb is"));
        Configuration turned = new Configuration(c.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A landscape configuration change is a second way the activity can be rebuilt. The
        // previous tab must not come back.
        c.configurationChange(turned);
        assertTrue(find(c.get().getWindow().getDecorView(), "Quiet").isSelected());
        assertFalse(find(c.get().getWindow().getDecorView(), "Apps").isSelected());
    }

    // 2. apps

    @Test
    public void appsTabCountsSwitchesAndOpensTheAppWindow() {
        // Sets up one ordinary app granted camera and notifications, and one system app with no
        // permissions.
        cameraIsDangerous();
        install("com.example.camera", "Camera Pro", 0, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        install("com.example.system", "System Thing", ApplicationInfo.FLAG_SYSTEM);
        MainActivity a = launch().get();
        String s = screen(a);
        // The system app is left out by default. Tapping All apps below adds it and raises the
        // count by one.
        assertTrue(s, s.contains("2 apps, 1 may send notifications"));
        // Two spaces separate label and version. The second line is App.line output for camera
        // plus notifications.
        assertTrue(s, s.contains("Camera Pro  2.0\nNotifications on · Camera"));
        assertFalse(s, s.contains("System Thing"));
        tap(a, "All apps");
        assertTrue(screen(a).contains("3 apps, 1 may send notifications"));
        assertTrue(screen(a).contains("System Thing"));
        tap(a, "Camera Pro");
        assertTrue(dialogText(), dialogText().startsWith("Camera Pro") && dialogText().contains("Notifications on · Camera"));
        assertTrue(dialogText(), dialogText().contains("Permissions and battery"));
        // The notification settings intent names the tapped package.
        tapInDialog("Notification settings");
        Intent i = next(a);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.example.camera", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    // 3. the notification listener

    @Test
    public void seenServiceRecordsTheChannelAndRedrawsSounds() {
        allowNotificationAccess();
        MainActivity a = launch().get();
        tap(a, "Sounds");
        assertTrue(screen(a).contains("Nothing seen yet."));

        // bypassDnd on the channel is what the Sounds row reports as getting through Do Not
        // Disturb.
        NotificationChannel channel = new NotificationChannel("msg", "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setBypassDnd(true);
        RulesTest.post(Robolectric.setupService(SeenService.class), "com.example.chat", channel);
        // Lets the listener's update reach the already open Sounds tab before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        String s = screen(a);
        assertTrue(s, s.contains("com.example.chat · Messages"));
        assertTrue(s, s.contains("gets through Do Not Disturb"));
    }

    // 4. sounds

    @Test
    public void soundsTabAsksForAccessThenFiltersOpensAndEmpties() {
        MainActivity a = launch().get();
        tap(a, "Sounds");
        // Before access is allowed, the tab offers only the access button, which opens the
        // listener settings screen.
        tap(a, "Allow notification access");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next(a).getAction());

        allowNotificationAccess();
        // Messages was last seen at 2000 and has a sound. Alarms was seen at 1000, has no sound
        // and passes Do Not Disturb.
        seen("com.example.chat", "Messages", "content://media/1", false, 2000);
        seen("com.example.clock", "Alarms", "", true, 1000);
        // Leaving the tab and coming back redraws Sounds now that access is granted.
        tap(a, "Apps");
        tap(a, "Sounds");
        String s = screen(a);
        // The later sighting, Messages, is expected above Alarms.
        assertTrue(s, s.indexOf("Messages") < s.indexOf("Alarms") && s.contains("com.example.clock · Alarms"));
        // Only channels with a sound remain.
        tap(a, "With sound");
        assertTrue(screen(a).contains("Messages"));
        assertFalse(screen(a).contains("Alarms"));
        // Gets through shows only channels that pass Do Not Disturb, so Messages goes and the
        // clock row can be tapped next.
        tap(a, "Gets through");
        assertFalse(screen(a).contains("Messages"));
        tap(a, "com.example.clock · Alarms");
        Intent i = next(a);
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("alarms", i.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        // Emptying clears both the screen and the stored records.
        tap(a, "Empty the list");
        assertTrue(screen(a).contains("Nothing seen yet."));
        assertTrue(SeenService.all(a).isEmpty());
    }

    // 5. quiet

    @Test
    public void quietTabShowsDoNotDisturbAndWhatGetsThrough() {
        NotificationManager nm = context().getSystemService(NotificationManager.class);
        // The alarms-only filter is shown as on with "only alarms".
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        // Only the channel that passes is listed. Messages, which does not pass, must stay hidden.
        seen("com.example.clock", "Alarms", "", true, 1000);
        seen("com.example.chat", "Messages", "content://media/1", false, 2000);
        MainActivity a = launch().get();
        tap(a, "Quiet");
        String s = screen(a);
        assertTrue(s, s.contains("Do Not Disturb is on - only alarms"));
        assertTrue(s, s.contains("com.example.clock · Alarms"));
        assertFalse(s, s.contains("Messages"));
        tap(a, "Do Not Disturb settings");
        assertEquals("android.settings.ZEN_MODE_SETTINGS", next(a).getAction());
        tap(a, "Sound and vibration settings");
        assertEquals(Settings.ACTION_SOUND_SETTINGS, next(a).getAction());
    }

    // 6. saved setups

    @Test
    public void savedTabSavesUsesAndDeletesSetups() {
        MainActivity a = launch().get();
        tap(a, "Saved");
        tap(a, "Save how the phone sounds now");
        // The positive button keeps the proposed name, which is expected to be "Setup 1".
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen(a).contains("Setup 1"));

        tap(a, "Setup 1");
        // Positive uses the setup. Neutral, further down, deletes it.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Setup 1 is in use.", ShadowToast.getTextOfLatestToast());

        tap(a, "Setup 1");
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(screen(a).contains("Setup 1"));

        // Builds a second setup that differs in its first sound and writes it straight into the
        // preferences under "setups".
        Setups.Setup other = Sound.capture(a, "Bells");
        other.uri[0] = "content://media/internal/audio/media/99";
        a.getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putString("setups", Setups.toJson(Collections.singletonList(other))).apply();
        // Denies the write-settings app op, so using this setup has to ask for that access.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Switching tabs reloads the list from preferences, so Bells appears.
        tap(a, "Apps");
        tap(a, "Saved");
        tap(a, "Bells");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogText(), dialogText().contains("Change system settings"));
        // Positive on the access dialog opens the write-settings screen for this package.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent i = next(a);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:app.mysettings"), i.getData());
    }

    // 7. settings inside your apps

    @Test
    public void savedTabNamesTheAppsThatHandOverTheirSettings() throws Exception {
        settingsApp("com.example.notes", "Notes");
        // An app with no settings provider is not named in the line.
        install("com.example.plain", "Plain", 0);
        MainActivity a = launch().get();
        tap(a, "Saved");
        assertTrue(screen(a), screen(a).contains("These go along in the copy: Notes. Codes"));
    }

    // 8. send a copy

    @Test
    public void sendACopyGoesThroughTheChooserWithSetupsAppsAndSettings() throws Exception {
        settingsApp("com.example.notes", "Notes");
        MainActivity a = launch().get();
        tap(a, "Saved");
        // Saves a setup directly instead of through the dialog.
        a.save("Home");
        tap(a, "Send a copy");
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser. Reading it back through Setups.read checks
        // that setups, apps and app settings all survive the round trip.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        Setups.Loaded copy = Setups.read(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Home", copy.setups.get(0).name);
        assertTrue(copy.apps.stream().anyMatch(k -> k.name.equals("Notes")));
        assertEquals("dark", new JSONObject(copy.inside.get(0).settings).getString("theme"));
    }

    // 9. load a copy

    private static String copy() throws Exception {
        // One setup, one kept app with notifications on and Camera allowed, and settings for one
        // installed provider app and one app that is not installed.
        Setups.Setup home = new Setups.Setup();
        home.name = "Home";
        Setups.Kept camera = new Setups.Kept();
        camera.pkg = "com.example.camera";
        camera.name = "Camera Pro";
        camera.notifications = true;
        camera.may.add("Camera");
        return Setups.export(Collections.singletonList(home), Collections.singletonList(camera),
                Arrays.asList(new Setups.Inside("com.example.notes", "Notes", "{\"theme\":\"light\",\"size\":5}"),
                        new Setups.Inside("com.example.gone", "Gone", "{\"a\":1}")), "2026-12-01 10:00");
    }

    @Test
    public void loadACopyComparesAndPutsSettingsBack() throws Exception {
        cameraIsDangerous();
        // Installed with no permissions, so against the copy its notifications and camera both
        // read as lost.
        install("com.example.camera", "Camera Pro", 0);
        SettingsProvider notes = settingsApp("com.example.notes", "Notes");
        MainActivity a = launch().get();
        ClipboardManager cb = a.getSystemService(ClipboardManager.class);
        // Text before the copy shows that the copy is found inside surrounding text.
        cb.setPrimaryClip(ClipData.newPlainText("", "Here it is:\n" + copy()));
        tap(a, "Saved");
        tap(a, "Load a copy");
        // The confirm dialog shows the clipboard text while it contains the mark.
        assertTrue(dialogText().contains(Setups.MARK));
        press(AlertDialog.BUTTON_POSITIVE);

        String said = dialogText();
        assertTrue(said, said.contains("1 setup loaded"));
        assertTrue(said, said.contains("Camera Pro: notifications were on, now off"));
        assertTrue(said, said.contains("Camera Pro: no longer allowed: Camera"));
        // com.example.gone is not installed, so its settings are held back with advice to install
        // it.
        assertTrue(said, said.contains("Gone: install the newest version to get its settings back"));
        assertTrue(said, said.contains("The copy has settings for Notes."));
        assertTrue(screen(a).contains("Home"));
        // Neutral puts the copy's settings back. The provider then holds the copy's theme and two
        // changed settings.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText(), dialogText().contains("Notes: 2 settings put back"));
        assertEquals("light", notes.settings.getString("theme"));

        // A clipboard without the mark is not shown in the dialog, and confirming only gives a
        // toast.
        cb.setPrimaryClip(ClipData.newPlainText("", "no copy here"));
        tap(a, "Load a copy");
        assertFalse(dialogText().contains("no copy here"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("There is no saved list in that text.", ShadowToast.getTextOfLatestToast());
    }

    // 10. text shared to the app

    @Test
    public void sharedTextIsLoadedTheSameWay() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, copy());
        // A share at start loads the copy, selects Saved and shows the loaded setup.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, send).setup();
        assertTrue(dialogText(), dialogText().contains("1 setup loaded"));
        assertTrue(find(c.get().getWindow().getDecorView(), "Saved").isSelected());
        assertTrue(screen(c.get()).contains("Home"));
        // A later share without a copy, delivered to the running activity, gets the same toast as
        // a bad clipboard.
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello"));
        assertEquals("There is no saved list in that text.", ShadowToast.getTextOfLatestToast());
    }

    // 11. the menu

    @Test
    public void menuTabletMakesTheScreenLargerAndTermsNameTheContact() {
        MainActivity a = launch().get();
        // Measured before, so the tablet scale can be checked against it.
        float before = find(a.getWindow().getDecorView(), "My Settings").getTextSize();
        tap(a, "⋮");
        tapInDialog("Tablet");
        assertEquals(1.2f, Ui.k, 0.001f);
        // After Tablet the header is expected 1.2 times larger, within half a pixel.
        assertEquals(before * 1.2f, find(a.getWindow().getDecorView(), "My Settings").getTextSize(), 0.5f);
        tap(a, "⋮");
        tapInDialog("Terms of use");
        // The terms text has its contact placeholder filled in.
        assertTrue(dialogText(), dialogText().contains("hello@mysettings.invalid"));
        assertFalse(dialogText().contains("{CONTACT}"));
    }

    /**
     * Polls up to 200 times, 25 ms apart (about five seconds), idling the main looper so
     * runOnUiThread work runs. On timeout it returns quietly and the next assertion fails.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String updates(MainActivity a) throws InterruptedException {
        tap(a, "⋮");
        AlertDialog menu = dialog();
        // The menu dialog is noted first, so the wait ends when the status dialog replaces it.
        tapInDialog("Updates of this app");
        waitFor(() -> dialog() != menu);
        return dialogText();
    }

    @Test
    public void menuUpdatesAsksTheUpdateServer() throws Exception {
        // The update property is saved here and restored at the end, so later tests see the
        // address they started with.
        String address = System.getProperty("mysettings.update");
        // Two local servers, one answering 1.3 and one 1.2, against an installed 1.2.
        try (UpdateServer newer = new UpdateServer("1.3", "https://example.org/1.3.apk");
             UpdateServer same = new UpdateServer("1.2", "https://example.org/1.2.apk")) {
            System.setProperty("mysettings.update", newer.url());
            MainActivity a = launch().get();
            SharedPreferences kept = a.getSharedPreferences("update", Context.MODE_PRIVATE);
            // Launch starts the daily check. Waiting for the stored name lets the menu line show
            // the newer version.
            waitFor(() -> kept.contains("newest"));
            tap(a, "⋮");
            assertTrue(dialogText(), dialogText().contains("Updates of this app · 1.2, 1.3 is out"));
            dialog().dismiss();
            assertTrue(updates(a).contains("Version 1.3 is out. You have 1.2."));
            // Download opens the link from the second line of the answer.
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals(Uri.parse("https://example.org/1.3.apk"), next(a).getData());

            // updateUrl reads the property on every call, so the next check reaches the second
            // server.
            System.setProperty("mysettings.update", same.url());
            assertTrue(updates(a).contains("You have the newest version, 1.2."));
            // With the server closed the request fails, and fetch returns null.
            same.close();
            assertTrue(updates(a).contains("Could not check for updates. Try again later."));
        } finally {
            System.setProperty("mysettings.update", address);
        }
    }

    @Test
    public void aboutShowsTheMakerAndOpensSwishAndVipps() {
        MainActivity a = launch().get();
        tap(a, "⋮");
        tapInDialog("About");
        String s = dialogText();
        for (String t : new String[]{"🎛️", "My Settings 1.2", a.getString(R.string.about_tagline),
                "hello@mysettings.invalid", "Swish", "Vipps"})
            assertTrue(t + " in " + s, s.contains(t));
        tapInDialog("Swish");
        // Before any payment app is installed, both buttons report not installed.
        assertEquals("Swish is not installed.", ShadowToast.getTextOfLatestToast());
        tapInDialog("Vipps");
        assertEquals("Vipps is not installed.", ShadowToast.getTextOfLatestToast());

        // Installing the package alone is enough for the Swish button to open an intent aimed at
        // that package.
        install(Pay.SWISH_PKG, "Swish", 0);
        tapInDialog("Swish");
        assertEquals("Swish is opening.", ShadowToast.getTextOfLatestToast());
        Intent swish = next(a);
        assertEquals(Pay.SWISH_PKG, swish.getPackage());
        assertTrue(swish.getDataString(), swish.getDataString().startsWith("https://app.swish.nu/1/p/sw/?sw=46701740605"));

        install("no.dnb.vipps", "Vipps", 0);
        // Vipps is reached through a launcher activity, so one with a main and launcher filter is
        // registered.
        ComponentName vipps = new ComponentName("no.dnb.vipps", "no.dnb.vipps.Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(vipps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(vipps, launcher);
        tapInDialog("Vipps");
        assertEquals("Vipps is opening. The number is on the clipboard.", ShadowToast.getTextOfLatestToast());
        assertEquals(vipps, next(a).getComponent());
        // Opening Vipps also places a number on the clipboard.
        assertEquals("+46701740606", a.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
