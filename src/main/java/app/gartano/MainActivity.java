/*
 * Hosts the Capacitor app and decides, for each launching or new intent, whether the window may
 * appear over the lock screen and turn the screen on. That happens only when InboxService accepts
 * the "gartano.call" extra as a token. The extra is then removed from the intent, and stopping the
 * activity drops lock-screen mode.
 */
package app.gartano;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * Main Capacitor activity. When launched with a valid call token it is shown
 * over the lock screen and turns the screen on; otherwise it behaves normally.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which starts the Capacitor bridge.
        registerPlugin(InboxPlugin.class);
        registerPlugin(GhostPlugin.class);
        registerPlugin(BioPlugin.class);
        super.onCreate(savedInstanceState);
        callMode(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        callMode(intent);
    }

    private void callMode(Intent intent) {
        // A null intent or a rejected token gives false, which clears any earlier lock-screen
        // mode.
        boolean ring = intent != null
            && InboxService.takeCallToken(intent.getStringExtra("gartano.call"));
        if (intent != null) {
            intent.removeExtra("gartano.call");
        }
        showOverLockScreen(ring);
    }

    private void showOverLockScreen(boolean show) {
        // API 27 added these window methods; older releases use the matching window flags instead.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(show);
            setTurnScreenOn(show);
        } else if (show) {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        } else {
            getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
    }

    @Override
    public void onStop() {
        // Leaving the screen always clears lock-screen mode.
        showOverLockScreen(false);
        super.onStop();
    }
}
