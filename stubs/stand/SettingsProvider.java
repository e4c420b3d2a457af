/* Stand-in for another app that hands over its settings (outside this project): keeps its
 * settings in memory, gives them as JSON for "take", stores what "put" hands it and answers the
 * count. */
package stand;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SettingsProvider extends ContentProvider {
    public final JSONObject settings = new JSONObject();

    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if (method.equals("take")) out.putString("settings", settings.toString());
        else if (method.equals("put")) {
            try {
                JSONObject in = new JSONObject(arg);
                int n = 0;
                for (Iterator<String> it = in.keys(); it.hasNext(); n++) {
                    String k = it.next();
                    settings.put(k, in.get(k));
                }
                out.putInt("count", n);
            } catch (JSONException e) { return null; }
        }
        return out;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
