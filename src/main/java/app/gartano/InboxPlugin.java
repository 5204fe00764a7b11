package app.gartano;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Pont JS (GartanoInbox.start / stop / requestNotifications) : persiste les réglages
 * de réception et (dé)marre le service foreground en conséquence.
 */
@CapacitorPlugin(name = "GartanoInbox",
    permissions = { @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }) })
public class InboxPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // A missing pubkey defaults to empty, which fails the hex check below and rejects the
        // call.
        String pubkey = call.getString("pubkey", "");
        JSArray relays = call.getArray("relays", new JSArray());
        StringBuilder list = new StringBuilder();
        try {
            for (int i = 0; i < relays.length(); i++) {
                String u = relays.getString(i);
                if (u != null && u.startsWith("wss://")) list.append(u).append('\n');
            }
        } catch (JSONException ignored) {}
        // Only lowercase hex passes here, while readHexList lowercases mixed case. A relay list
        // left empty by filtering also rejects.
        if (pubkey == null || !pubkey.matches("[0-9a-f]{64}") || list.length() == 0) {
            call.reject("clé publique ou relais invalides");
            return;
        }
        SharedPreferences sp = prefs();
        String relayList = list.toString();
        // Identité inchangée → ne touche pas au curseur ni au journal, pour ne rien perdre.
        boolean keepCursor = sp.getBoolean("enabled", false)
            && pubkey.equals(sp.getString("pubkey", ""))
            && relayList.equals(sp.getString("relays", ""));
        // The comparison above must read the stored values before this write replaces them.
        // enabled is written before the service starts because onStartCommand stops itself when
        // the flag is false.
        sp.edit().putBoolean("enabled", true).putString("pubkey", pubkey).putString("relays", relayList).apply();
        // Changement d'identité/relais → on redémarre le service pour le reconnecter ; sinon
        // les sockets existantes suffisent (le service lit ces préférences au démarrage).
        if (!keepCursor) { InboxService.stop(getContext()); InboxService.start(getContext()); }
        else InboxService.start(getContext());
        // Resolves as soon as the start is requested; connection failures are never reported back
        // to the page.
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Removes every stored key, including the persisted lists, cursor and seen log. The
        // in-memory cursor and seen set inside InboxService are not reset by this method.
        prefs().edit().clear().apply();
        InboxService.clearSession();
        InboxService.stop(getContext());
        // Cancels the message and call notifications and resets the unread count to zero.
        InboxService.clearUnread(getContext());
        call.resolve();
    }

    /**
     * Fournit la session et les listes de contacts au service. La clé privée reste en RAM
     * dans le processus de l'app ; seules les listes sont persistées.
     */
    @PluginMethod
    public void setSession(PluginCall call) {
        // An invalid or missing sk is still passed on; InboxService.setSession stores null for it,
        // which leaves the service unable to identify callers.
        String sk = call.getString("sk", "");
        List<String> follows = readHexList(call.getArray("follows", new JSArray()));
        List<String> blocked = readHexList(call.getArray("blocked", new JSArray()));
        List<String> knownPeers = readHexList(call.getArray("known", new JSArray()));
        // The service's sets are replaced first and the file is written afterwards. onStartCommand
        // reloads a list from the file only when its in-memory set is empty.
        InboxService.setSession(sk, follows, blocked, knownPeers);
        StringBuilder f = new StringBuilder(), b = new StringBuilder(), k = new StringBuilder();
        for (String s : follows) f.append(s).append('\n');
        for (String s : blocked) b.append(s).append('\n');
        for (String s : knownPeers) k.append(s).append('\n');
        // Persistées pour que le service retrouve les listes après une recréation du processus.
        prefs().edit().putString("follows", f.toString()).putString("blocked", b.toString())
            .putString("known", k.toString()).apply();
        call.resolve();
    }

    // Keeps only 64-character hex strings, lowercased, in input order. Duplicates survive here and
    // collapse later in InboxService.toSet. The first JSON error ends the scan.
    private List<String> readHexList(JSArray arr) {
        List<String> out = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                String s = arr.getString(i);
                if (s != null && s.matches("[0-9a-fA-F]{64}")) out.add(s.toLowerCase());
            }
        } catch (JSONException ignored) {}
        return out;
    }

    @PluginMethod
    public void setVisible(PluginCall call) {
        // L'app passe au premier plan ou en arrière-plan : le curseur avance et, si elle est
        // visible, les notifications en attente sont retirées.
        boolean visible = InboxService.appVisible = Boolean.TRUE.equals(call.getBoolean("visible", false));
        // The static flag is set before advancing, so the service's notification paths that test
        // appVisible stop alerting at once. The cursor jump to now is persisted immediately
        // whether the app is shown or hidden.
        InboxService.advanceCursorNow(getContext());
        if (visible) InboxService.clearUnread(getContext());
        call.resolve();
    }

    /** Transmet au service les identifiants déjà vus par la page et leur curseur. */
    @PluginMethod
    public void markSeen(PluginCall call) {
        JSArray arr = call.getArray("ids", new JSArray());
        List<String> ids = new ArrayList<>();
        try {
            for (int i = 0; i < arr.length(); i++) {
                String id = arr.getString(i);
                // Ids shorter than 16 characters are ignored, which is the same filter the service
                // applies when it loads its seen log.
                if (id != null && id.length() >= 16) ids.add(id);
            }
        } catch (JSONException ignored) {}
        // A missing createdAt becomes 0, which never moves the cursor because the cursor only
        // advances.
        Double createdAt = call.getDouble("createdAt");
        InboxService.markSeen(getContext(), ids, createdAt != null ? createdAt.longValue() : 0);
        call.resolve();
    }

    @PluginMethod
    public void requestNotifications(PluginCall call) {
        // Below API 33 notifications need no runtime permission, so granted is reported true
        // without asking.
        if (Build.VERSION.SDK_INT >= 33 && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationsResult");
            return;
        }
        JSObject out = new JSObject();
        out.put("granted", true);
        call.resolve(out);
    }

    // Capacitor invokes this after the permission dialog; the state is read again to reflect the
    // user's choice.
    @PermissionCallback
    private void notificationsResult(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(out);
    }

    /** Ouvre la fiche de l'application dans les réglages système. */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            // Any failure to launch the settings screen is swallowed, and the call still resolves.
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            // NEW_TASK is needed because the activity is started from a Context that is not
            // guaranteed to be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        } catch (Exception ignored) {}
        call.resolve();
    }

    // Plugin and service share this one file, so both see the same keys.
    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(InboxService.PREFS, Context.MODE_PRIVATE);
    }
}
