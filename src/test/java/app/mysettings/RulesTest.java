/*
 * Checks the static helpers of Pay, Setups, Sound, UpdateCheck and AppSettings, and the
 * notification listener SeenService, on Robolectric's simulated Android. The helper methods build
 * the fixtures: setup and kept create saved setups and app records, and post feeds one
 * notification with its ranking into the service. The SeenService test reads records back from the
 * "seen" preferences that the service writes through the shared application context.
 */
package app.mysettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.media.AudioManager;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.NotificationListenerService.Ranking;
import android.service.notification.NotificationListenerService.RankingMap;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The application context that the tests share; SeenService.all, Sound and AppSettings read
     * and write through it.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void payNumbersAndMessages() {
        // Each local and international spelling of the same number is expected to give the same
        // bare digits, with the country code and without a plus.
        assertEquals("46701740605", Pay.swishNumber("070-174 06 05"));
        assertEquals("46701740605", Pay.swishNumber("+46 70 174 06 05"));
        assertEquals("46701740605", Pay.swishNumber("0046701740605"));
        assertEquals("46701740605", Pay.swishNumber("+46 (0)70-174 06 05"));
        // Input too short to be a number, and null, both give the empty string rather than an
        // error.
        assertEquals("", Pay.swishNumber("12345"));
        assertEquals("", Pay.swishNumber(null));
        // Unlike swishNumber, vippsNumber keeps a leading plus.
        assertEquals("+46701740606", Pay.vippsNumber("070-174 06 06"));
        // The message is trimmed, and quotes and the trailing symbol are dropped; the next check
        // caps it at 50 characters, so 80 x's become 50.
        assertEquals("Thanks, friend!", Pay.cleanMessage(" Thanks, \"friend\"! 🎛️ "));
        assertEquals(50, Pay.cleanMessage("x".repeat(80)).length());
        // A number that swishNumber rejects also makes swishUrl give the empty string.
        assertEquals("", Pay.swishUrl("12345", "hi"));
    }

    /**
     * Only slot 0 of the arrays is filled, and the uri and title come from ring, so records stay
     * distinguishable after a round trip: ring 5 gives "Bells 5".
     */
    private static Setups.Setup setup(String name, int ring) {
        Setups.Setup s = new Setups.Setup();
        s.name = name;
        s.volume[0] = ring;
        s.uri[0] = "content://media/internal/audio/media/" + ring;
        s.title[0] = "Bells " + ring;
        return s;
    }

    /**
     * The name is the upper-cased package, which is what compare's messages print, such as "GONE"
     * and "A".
     */
    private static Setups.Kept kept(String pkg, boolean notifications, String... may) {
        Setups.Kept k = new Setups.Kept();
        k.pkg = pkg;
        k.name = pkg.toUpperCase();
        k.version = "1.0";
        k.notifications = notifications;
        k.may.addAll(Arrays.asList(may));
        return k;
    }

    @Test
    public void setupsExportReadAndMerge() {
        String text = Setups.export(Arrays.asList(setup("Home", 5), setup("Work", 2)),
                Collections.singletonList(kept("a", true, "Camera")),
                Collections.singletonList(new Setups.Inside("n", "Notes", "{\"k\":1}")), "2026-12-01");
        // The summary line counts the setups, the kept apps and the apps whose settings were
        // saved.
        assertTrue(text, text.contains("2 sound setups, 1 of my apps, the settings of 1."));
        // Text pasted before the mark is ignored, so read finds the data wherever it starts.
        Setups.Loaded back = Setups.read("Pasted above it\n" + text);
        assertEquals("Work", back.setups.get(1).name);
        assertEquals(2, back.setups.get(1).volume[0]);
        assertEquals("Bells 5", back.setups.get(0).title[0]);
        assertEquals(Collections.singletonList("Camera"), back.apps.get(0).may);
        assertEquals("{\"k\":1}", back.inside.get(0).settings);

        // read gives null when the mark is missing, when the JSON after it is broken, and when it
        // parses but holds no setups.
        assertNull(Setups.read("no mark here"));
        assertNull(Setups.read(Setups.MARK + "{broken"));
        assertNull(Setups.read(Setups.MARK + "{\"setups\":[]}"));
        // fromJson gives an empty list, not null, for text that isn't JSON.
        assertTrue(Setups.fromJson("not json").isEmpty());

        // Copied into an ArrayList because merge changes the list in place.
        List<Setups.Setup> into = new ArrayList<>(Setups.fromJson(Setups.toJson(
                Arrays.asList(setup("Work", 1), setup("Home", 2)))));
        // Names match without regard to case, so "work" replaces "Work" instead of adding a third
        // entry; the replacement ends up after "Home".
        Setups.merge(into, Collections.singletonList(setup("work", 9)));
        assertEquals(2, into.size());
        assertEquals("Home", into.get(0).name);
        assertEquals(9, into.get(1).volume[0]);
    }

    @Test
    public void compareReportsWhatChangedAndOnlyLostPermissions() {
        // The old list comes first. "gone" is missing from the new one, so it is reported with its
        // version. Only permissions that were lost are reported: A's new Contacts and B's new
        // Camera are not. Changes to notifications are reported in both directions.
        List<String> said = Setups.compare(
                Arrays.asList(kept("gone", true), kept("a", true, "Camera", "Location"), kept("b", false)),
                Arrays.asList(kept("a", false, "Location", "Contacts"), kept("b", true, "Camera")));
        assertEquals(Arrays.asList("GONE 1.0: not installed", "A: notifications were on, now off",
                "A: no longer allowed: Camera", "B: notifications were off, now on"), said);
    }

    static void post(SeenService service, String pkg, NotificationChannel channel) {
        StatusBarNotification n = new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
                new Notification(), UserHandle.getUserHandleForUid(0), null, 0);
        // The ranking's key is set by reflection to the notification's key so the service can look
        // up the channel in the map; with a null channel the ranking has none.
        Ranking r = new Ranking();
        ReflectionHelpers.setField(r, "mKey", n.getKey());
        if (channel != null) shadowOf(r).setChannel(channel);
        service.onNotificationPosted(n, new RankingMap(new Ranking[]{r}));
    }

    @Test
    public void seenServiceKeepsOneRecordPerChannelNewestFirst() throws Exception {
        SeenService service = Robolectric.setupService(SeenService.class);
        NotificationChannel chat = new NotificationChannel("msg", "Messages", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel mail = new NotificationChannel("mail", null, NotificationManager.IMPORTANCE_LOW);
        mail.setSound(null, null);
        post(service, "com.example.chat", chat);
        // The pauses give each post a distinct time; the second chat post makes chat the newest
        // record.
        Thread.sleep(5);
        post(service, "com.example.mail", mail);
        Thread.sleep(5);
        post(service, "com.example.chat", chat);
        // Posts from this app and from one with no channel are expected to leave no record, and
        // the malformed "bad" entry must be skipped, leaving two records.
        post(service, c.getPackageName(), chat);
        post(service, "com.example.none", null);
        c.getSharedPreferences("seen", Context.MODE_PRIVATE).edit().putString("bad", "{x").apply();

        List<SeenService.Seen> all = SeenService.all(c);
        assertEquals(2, all.size());
        assertEquals("com.example.chat", all.get(0).pkg);
        assertTrue(all.get(0).loud());
        // The mail channel has no name, so its record is expected to show the channel id.
        assertEquals("mail", all.get(1).name);
        assertFalse(all.get(1).loud());
    }

    @Test
    public void soundApplyReportsWhatLacksPermission() {
        AudioManager audio = c.getSystemService(AudioManager.class);
        Setups.Setup now = Sound.capture(c, "Now");
        // 999 is past any stream's maximum; apply is expected to clamp it to the alarm stream's
        // maximum and to return "" when nothing was refused.
        now.volume[3] = 999;
        assertEquals("", Sound.apply(c, now));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                audio.getStreamVolume(AudioManager.STREAM_ALARM));

        Setups.Setup silent = Sound.capture(c, "Silent");
        silent.mode = AudioManager.RINGER_MODE_SILENT;
        silent.volume[0] = 1;
        int ring = audio.getStreamVolume(AudioManager.STREAM_RING);
        silent.uri[0] = "content://media/internal/audio/media/99";
        // Denying the write-settings app op keeps the ringtone from being set, so apply names
        // "sounds". The ringer mode is still applied, and the ring volume stays as it was even
        // though the setup asks for 1.
        shadowOf(c.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), c.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals("sounds", Sound.apply(c, silent));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(ring, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void updateVersionsCompareByTheirNumbers() {
        // Versions compare part by part as numbers, so 1.10 is newer than 1.9. Equal versions are
        // not newer, an extra part is newer, and an empty string never is.
        assertTrue(UpdateCheck.newer("1.10", "1.9"));
        assertFalse(UpdateCheck.newer("1.9", "1.10"));
        assertFalse(UpdateCheck.newer("1.2", "1.2"));
        assertTrue(UpdateCheck.newer("1.2.1", "1.2"));
        assertFalse(UpdateCheck.newer("", "1.2"));
    }

    @Test
    public void appSettingsFailWithoutTheAppsOwnProvider() throws Exception {
        // With no provider at all, has is false, take gives null and put gives -1.
        assertFalse(AppSettings.has(c, "com.example.none"));
        assertNull(AppSettings.take(c, "com.example.none"));
        assertEquals(-1, AppSettings.put(c, "com.example.none", "{}"));

        // The authority looks like the app's own, but the provider belongs to another package, so
        // AppSettings must refuse it.
        ProviderInfo foreign = new ProviderInfo();
        foreign.authority = "com.example.fake.settings";
        foreign.packageName = "com.example.other";
        foreign.name = "Foreign";
        foreign.applicationInfo = MainActivityTest.install("com.example.fake", "Fake", 0).applicationInfo;
        shadowOf(c.getPackageManager()).addOrUpdateProvider(foreign);
        assertFalse(AppSettings.has(c, "com.example.fake"));
        assertNull(AppSettings.take(c, "com.example.fake"));
    }
}
