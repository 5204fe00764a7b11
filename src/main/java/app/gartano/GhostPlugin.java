package app.gartano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Mode fantôme : fait passer les requêtes WebView par le proxy HTTP d'Orbot.
 *
 * - Détecte si Orbot est installé.
 * - Lui demande de démarrer (broadcast START avec le nom de ce paquet).
 * - Suit son état (STATUS) et son port proxy HTTP.
 * - Applique androidx.webkit ProxyOverride quand la WebView le permet.
 */
@CapacitorPlugin(name = "GartanoGhost")
public class GhostPlugin extends Plugin {

  static final String PREFS = "gartano_ghost";
  static final String ORBOT = "org.torproject.android";
  static final String ACTION_START = "org.torproject.android.intent.action.START";
  static final String ACTION_STATUS = "org.torproject.android.intent.action.STATUS";
  static final String EXTRA_PACKAGE = "org.torproject.android.intent.extra.PACKAGE_NAME";
  static final String EXTRA_STATUS = "org.torproject.android.intent.extra.STATUS";
  static final String EXTRA_HTTP_PORT = "org.torproject.android.intent.extra.HTTP_PROXY_PORT";

  /**
   * Held in memory only: it resets to UNKNOWN on each load and changes only when a STATUS
   * broadcast carries a status extra.
   */
  private String orbotStatus = "UNKNOWN";
  private BroadcastReceiver receiver;

  static boolean enabled(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
  }

  static int httpPort(Context c) {
    // Fallback port until a STATUS broadcast supplies a positive one.
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("port", 8118);
  }

  @Override
  public void load() {
    receiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
          String status = intent.getStringExtra(EXTRA_STATUS);
          if (status != null) orbotStatus = status;
          // -1 marks the extra as absent; only positive ports are stored, so a status without a
          // port keeps the previous value.
          int port = intent.getIntExtra(EXTRA_HTTP_PORT, -1);
          if (port > 0) {
            // The new port takes effect on the next applyProxy call; receiving it does not reapply
            // the override by itself.
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putInt("port", port)
              .apply();
          }
          JSObject d = new JSObject();
          d.put("orbot", orbotStatus);
          // Fires on every broadcast, reporting the last known status even when this one had none.
          notifyListeners("status", d);
        }
      };
    IntentFilter f = new IntentFilter(ACTION_STATUS);
    // From API 33 a runtime receiver must declare its export state; it is exported because the
    // broadcast comes from another app.
    if (Build.VERSION.SDK_INT >= 33) {
      getContext().registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
    } else {
      getContext().registerReceiver(receiver, f);
    }
    // Mode déjà actif au chargement → réappliquer le proxy et redemander Orbot
    if (enabled(getContext())) {
      // The override lives only in this process, so it is set again whenever the plugin loads with
      // the flag on.
      applyProxy(true);
      askOrbotToStart();
    }
  }

  @Override
  protected void handleOnDestroy() {
    try {
      // unregisterReceiver throws if the receiver was never registered; that is ignored during
      // teardown.
      if (receiver != null) getContext().unregisterReceiver(receiver);
    } catch (Exception ignored) {}
  }

  private boolean orbotInstalled() {
    try {
      getContext().getPackageManager().getPackageInfo(ORBOT, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  private void askOrbotToStart() {
    Intent i = new Intent(ACTION_START);
    // The explicit package limits delivery to that app; the extra tells it which package is
    // asking.
    i.setPackage(ORBOT);
    i.putExtra(EXTRA_PACKAGE, getContext().getPackageName());
    getContext().sendBroadcast(i);
  }

  /** Applique/retire le proxy Tor sur le WebView (ProxyOverride). */
  private void applyProxy(boolean on) {
    // Silently does nothing on an unsupported WebView; enable checks the same feature first and
    // rejects instead.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return;
    if (on) {
      ProxyConfig cfg = new ProxyConfig.Builder()
        .addProxyRule("127.0.0.1:" + httpPort(getContext()))
        .build();
      // Runnable::run runs the completion callback inline and the listener is empty, so callers do
      // not wait for the override to take effect.
      ProxyController.getInstance().setProxyOverride(cfg, Runnable::run, () -> {});
    } else {
      ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {});
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("enabled", enabled(getContext()));
    r.put("orbotInstalled", orbotInstalled());
    r.put("orbot", orbotStatus);
    r.put(
      "supported",
      WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)
    );
    call.resolve(r);
  }

  @PluginMethod
  public void enable(PluginCall call) {
    // Checked before persisting, so the flag is never set on a WebView that cannot apply it.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
      call.reject("WebView trop ancienne pour le mode fantôme");
      return;
    }
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("enabled", true)
      .apply();
    applyProxy(true);
    askOrbotToStart();
    restartInbox();
    call.resolve();
  }

  @PluginMethod
  public void disable(PluginCall call) {
    getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean("enabled", false)
      .apply();
    applyProxy(false);
    restartInbox();
    call.resolve();
  }

  @PluginMethod
  public void startOrbot(PluginCall call) {
    // Only re-sends the broadcast; the outcome arrives later through the "status" listener.
    askOrbotToStart();
    call.resolve();
  }

  /** Si l'inbox est active, la relancer pour qu'elle suive le nouveau réglage. */
  private void restartInbox() {
    android.content.SharedPreferences p =
      getContext().getSharedPreferences("gartano_inbox", Context.MODE_PRIVATE);
    // A stopped inbox stays stopped; only a running one is cycled.
    if (p.getBoolean("enabled", false)) {
      InboxService.stop(getContext());
      InboxService.start(getContext());
    }
  }

  /** Ouvre la page d'Orbot sur le store (ou, à défaut, la page de téléchargement web). */
  @PluginMethod
  public void installOrbot(PluginCall call) {
    Uri market = Uri.parse("market://details?id=" + ORBOT);
    Intent i = new Intent(Intent.ACTION_VIEW, market);
    // Needed to start an activity from a context that is not an Activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(i);
    } catch (Exception e) {
      Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://orbot.app/download/"));
      web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(web);
    }
    call.resolve();
  }
}
