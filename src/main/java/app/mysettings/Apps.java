/*
 * Turns every installed package, read with its requested permissions, into an App row. When
 * onlyMine is set, system packages are skipped. A row is marked for notifications and collects the
 * labels of its granted dangerous permissions. The rows come back sorted by label, ignoring case.
 */
package app.mysettings;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/** The installed apps, and what each may do. */
final class Apps {
    private Apps() {}

    /**
     * One package's row. pkg, name and version start as empty strings rather than null. may holds
     * permission labels with no repeats.
     */
    static final class App {
        String pkg = "", name = "", version = "";
        boolean notifications;
        final List<String> may = new ArrayList<>();

        /**
         * Notifications true with may holding Camera gives "Notifications on · Camera". An empty
         * may gives only the first part, with no separator.
         */
        String line() {
            return (notifications ? "Notifications on" : "Notifications off")
                    + (may.isEmpty() ? "" : " · " + String.join(", ", may));
        }
    }

    static List<App> list(Context c, boolean onlyMine) {
        PackageManager pm = c.getPackageManager();
        List<App> out = new ArrayList<>();
        for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            ApplicationInfo ai = p.applicationInfo;
            // && binds tighter than ||, so a package is skipped when it has no applicationInfo, or
            // when onlyMine is set and the system flag is present.
            if (ai == null || onlyMine && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
            App a = new App();
            a.pkg = p.packageName;
            a.name = String.valueOf(pm.getApplicationLabel(ai));
            a.version = p.versionName == null ? "" : p.versionName;
            // Below Android 13 no runtime permission gates notifications, so they count as on.
            // From 13 on the row starts off and turns on only if POST_NOTIFICATIONS is granted
            // below.
            a.notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
            // A null permission array ends the loop at once. requestedPermissionsFlags is read
            // with the same index, so it must be at least as long.
            for (int i = 0; p.requestedPermissions != null && i < p.requestedPermissions.length; i++) {
                // Requested but ungranted permissions are ignored.
                if ((p.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0) continue;
                String perm = p.requestedPermissions[i];
                if (perm.equals(Manifest.permission.POST_NOTIFICATIONS)) { a.notifications = true; continue; }
                try {
                    PermissionInfo pi = pm.getPermissionInfo(perm, 0);
                    String label = String.valueOf(pi.loadLabel(pm));
                    // Only the base protection level is compared, so extra flag bits don't hide a
                    // dangerous permission. A label already present is not added twice. An unknown
                    // permission throws NameNotFoundException and is simply left out.
                    if ((pi.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE)
                            == PermissionInfo.PROTECTION_DANGEROUS && !a.may.contains(label))
                        a.may.add(label);
                } catch (PackageManager.NameNotFoundException ignored) { }
            }
            out.add(a);
        }
        out.sort((x, y) -> x.name.compareToIgnoreCase(y.name));
        return out;
    }
}
