package app.gartano;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The harness of the tests and of the start: Android's part under Robolectric (the launcher starts
 * MainActivity; what the app asks with startForegroundService and stopService is carried out through
 * a service controller; the device's Keystore comes from stubs/) and the page's part (calls posted to
 * the bridge's JavaScript interface).
 */
final class Host {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    ServiceController<InboxService> service;
    private int nextCallback, nextStart;

    Host() {
        keystore.AndroidKeyStore.install();
        PageWebView.scripts.clear();
    }

    Bridge bridge() {
        return activity.getBridge();
    }

    /** Posts a call as the page does and waits for the bridge's answer (fromNative payload). */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = send(plugin, method, options);
        return answer(id, 10_000);
    }

    /** Posts a call without waiting; returns its callback id. */
    String send(String plugin, String method, String options) {
        String id = String.valueOf(++nextCallback);
        MessageHandler handler = (MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The first answer to callback id (fromNative payload) that arrives within the time, or null. */
    JSONObject answer(String id, long timeoutMs) throws Exception {
        JSONObject[] found = new JSONObject[1];
        until(() -> (found[0] = answered(id)) != null, timeoutMs);
        return found[0];
    }

    private JSONObject answered(String id) {
        for (String js : PageWebView.scripts) {
            if (!js.startsWith("window.Capacitor.fromNative(")) continue;
            try {
                JSONObject m = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (id.equals(m.optString("callbackId"))) { PageWebView.scripts.remove(js); return m; }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** Runs the main looper's due tasks and hosts the service. */
    void pump() {
        services();
        shadowOf(Looper.getMainLooper()).idle();
        services();
    }

    /** Waits up to the time, pumping, until the condition holds. */
    boolean until(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(10);
        }
    }

    /** Android's part for InboxService: stop requests, then start requests, then stopSelf. */
    private void services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStoppedService() != null) destroyService();
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(InboxService.class, i).create();
            service.withIntent(i).startCommand(0, ++nextStart);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) destroyService();
    }

    private void destroyService() {
        if (service != null) service.destroy();
        service = null;
    }
}
