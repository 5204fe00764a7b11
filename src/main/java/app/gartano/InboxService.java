/*
 * Keeps WebSocket subscriptions open to at most eight relays from a foreground service, asking
 * each for kind 1059 events tagged with the stored pubkey since a persisted cursor, and turns new
 * events into local notifications while the app is hidden. Static fields shared with InboxPlugin
 * hold visibility, session key, contact sets, seen log, cursor and unread count. Instance fields
 * hold the connection state. onStartCommand reads the preferences the plugin wrote and reconnects
 * only when identity or relays changed, tagging each connection with a generation so stale
 * reconnect timers give up. Incoming events are deduplicated, classified by their expiration tag
 * and handed to the main thread to notify.
 */
package app.gartano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service au premier plan qui écoute les relais (REQ #p + kind 1059) pendant que l'app
 * n'est pas visible. Deux niveaux :
 *   1. notification « Nouveau message », sans aperçu du contenu ;
 *   2. notification plein écran « Appel entrant » pour les enveloppes dont l'expiration
 *      correspond à une offre d'appel.
 */
public class InboxService extends Service {

    /**
     * Preference file shared with InboxPlugin. Keys used: enabled, pubkey, relays, follows,
     * blocked, known, seen, cursor.
     */
    static final String PREFS = "gartano_inbox";
    static final String CH_LISTEN = "gartano-listen";
    static final String CH_MESSAGES = "gartano-messages";
    static final String CH_CALLS = "gartano-calls";
    /**
     * One notification id per role, so each new message or call notification replaces the previous
     * one of its kind. Quiet and missed calls reuse ID_MESSAGES.
     */
    static final int ID_LISTEN = 1, ID_MESSAGES = 2, ID_CALL = 3;
    // Durée de vie (s) des enveloppes d'offre et de fin d'appel, reconnues par l'écart
    // entre l'expiration et created_at.
    static final long CALL_OFFER_LIFE = 75;
    /**
     * An event whose expiration minus created_at is within one second of this value counts as the
     * end of a call.
     */
    static final long CALL_END_LIFE = 110;
    /**
     * Ring duration, used both as the notification timeout and as the delay before the missed-call
     * handler runs.
     */
    static final long RING_MS = 45_000L;
    /**
     * Minimum spacing between audible message notifications; messages that arrive closer together
     * update the notification silently.
     */
    static final long SOUND_GAP_MS = 20_000L;

    // État statique partagé avec le plugin.
    static volatile boolean appVisible;   // app au premier plan
    // Jeton local remis à MainActivity par l'intent d'appel : un intent arbitraire ne peut pas le deviner.
    static volatile String callToken = null;
    /**
     * Holds either a 64-character lowercase hex value or null, as enforced by setSession.
     */
    static volatile String sessionSk;
    /**
     * The contact sets only ever hold 64-character lowercase hex keys, as filtered by toSet.
     */
    static volatile java.util.Set<String> follows = new java.util.HashSet<>();
    static volatile java.util.Set<String> blocked = new java.util.HashSet<>();
    static volatile java.util.Set<String> known = new java.util.HashSet<>();
    /**
     * Time in milliseconds of the last ring that was allowed. It is static, so the RING_GAP_MS
     * limit still applies after the service is recreated in the same process.
     */
    private static volatile long lastRingAt = 0;
    /**
     * Insertion-ordered so the oldest id is evicted first. It is capped at 800 entries and guarded
     * by the class lock, which is also held by markSeen and onWrap.
     */
    private static final java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
    // Curseur des messages (created_at du dernier vu) + journal des ids déjà vus.
    private static volatile long cursor = 0, lastPersist = 0;
    /**
     * Set in onCreate; onDestroy clears it only if it still points at this instance.
     */
    private static volatile InboxService instance = null;
    /**
     * Count of message notifications since the last clearUnread, shown in the text and the badge
     * number.
     */
    private static volatile int unread = 0;

    private OkHttpClient http;
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Guarded by its own monitor because OkHttp listener callbacks run on threads other than the
     * one calling connectAll.
     */
    private final List<WebSocket> sockets = new ArrayList<>();
    private String pubkey = "";
    private List<String> relays = new ArrayList<>();
    private long lastSound = 0;
    /**
     * Incremented on every connectAll and in onDestroy. A connect or retry carrying an older value
     * does nothing.
     */
    private int generation = 0;
    /**
     * True once sockets were opened for the current pubkey and relays; it lets onStartCommand skip
     * reconnecting on a repeated start.
     */
    private boolean listening = false;

    /**
     * From API 26 a background start must use startForegroundService, and this obliges
     * onStartCommand to call startForeground promptly.
     */
    static void start(Context ctx) {
        Intent i = new Intent(ctx, InboxService.class);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /**
     * Also empties the in-memory session. A later start without setSession therefore runs with no
     * key and reloads the contact lists from preferences.
     */
    static void stop(Context ctx) {
        clearSession();
        ctx.stopService(new Intent(ctx, InboxService.class));
    }

    static void clearSession() {
        sessionSk = null;
        follows = new java.util.HashSet<>();
        blocked = new java.util.HashSet<>();
        known = new java.util.HashSet<>();
    }

    /**
     * Any sk that is not 64 lowercase hex characters is stored as null, which disables caller
     * identification in onCallOffer.
     */
    static void setSession(String sk, java.util.Collection<String> f,
                           java.util.Collection<String> b, java.util.Collection<String> k) {
        // Remplace les ensembles plutôt que de les modifier : les lecteurs voient un état cohérent.
        sessionSk = sk != null && sk.matches("[0-9a-f]{64}") ? sk : null;
        follows = toSet(f);
        blocked = toSet(b);
        known = toSet(k);
    }

    /**
     * Keeps only 64-character lowercase hex entries. Blank strings left by splitting persisted
     * newline lists are dropped here, and null input gives an empty set.
     */
    private static java.util.Set<String> toSet(java.util.Collection<String> values) {
        java.util.HashSet<String> out = new java.util.HashSet<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && value.matches("[0-9a-f]{64}")) out.add(value.toLowerCase());
            }
        }
        return out;
    }

    /**
     * Static so the plugin can call it without a running instance; the caller's context supplies
     * the NotificationManager.
     */
    static void clearUnread(Context ctx) {
        unread = 0;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Retire les notifications de messages et d'appel.
        if (nm != null) { nm.cancel(ID_MESSAGES); nm.cancel(ID_CALL); }
    }

    /** Ajoute au journal les ids déjà vus par la page et avance le curseur. */
    static synchronized void markSeen(Context ctx, java.util.Collection<String> ids, long createdAt) {
        // Each time the set passes 800 entries the oldest insertion is dropped; for example, the
        // 801st distinct id evicts the first. Re-adding an id already present does not refresh its
        // position.
        if (ids != null) for (String id : ids) {
            if (id == null || id.length() < 16) continue;
            seen.add(id);
            if (seen.size() > 800) seen.remove(seen.iterator().next());
        }
        // Le curseur ne recule jamais : la page peut agir avec retard sans rouvrir des messages locaux.
        if (createdAt > cursor) cursor = createdAt;
        // Not forced, so it writes at most once per five seconds. This cursor change may therefore
        // reach disk only on a later persist.
        persistSeenStatic(ctx, false);
    }

    static synchronized void advanceCursorNow(Context ctx) {
        // Avance le curseur à maintenant et persiste immédiatement.
        long now = System.currentTimeMillis() / 1000;
        // Compared in seconds because event created_at values are in seconds.
        if (now > cursor) cursor = now;
        persistSeenStatic(ctx, true);
    }

    /**
     * Writes the newest 401 seen ids in insertion order, oldest first: an id is skipped while more
     * than 401 are left from it to the end.
     */
    private static void persistSeenStatic(Context ctx, boolean force) {
        long now = System.currentTimeMillis();
        // Without force, a call within 5000 ms of the last write returns early. lastPersist is set
        // before the write, so other callers back off at once.
        if (!force && now - lastPersist < 5000) return;
        lastPersist = now;
        StringBuilder s = new StringBuilder();
        // The copy is made under the class lock because onWrap and markSeen change seen
        // concurrently; the preference write itself happens outside the lock.
        synchronized (InboxService.class) {
            int n = seen.size();
            for (String id : seen) { if (n-- > 401) continue; s.append(id).append('\n'); }
        }
        // cursor is read without the lock; being volatile, it still shows the latest written
        // value.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("seen", s.toString()).putLong("cursor", cursor).apply();
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        channels();
        // pingInterval keeps idle relay connections alive and lets OkHttp detect dead ones. A zero
        // read timeout means a quiet relay is never timed out.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
            .pingInterval(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS);
        // Ghost facultatif : les connexions aux relais passent par le proxy HTTP local
        // quand il est activé.
        if (GhostPlugin.enabled(this)) {
            // The port comes from GhostPlugin and is used only when it reports the proxy enabled.
            // The proxy address is left unresolved.
            int port = GhostPlugin.httpPort(this);
            builder.proxy(new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved("127.0.0.1", port)));
        }
        // Built once per service instance, so a change to the proxy setting applies only after the
        // service is recreated.
        http = builder.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Le service bascule d'abord au premier plan, même si la souscription vient d'être
        // désactivée : Android l'impose après startForegroundService.
        Notification listen = new NotificationCompat.Builder(this, CH_LISTEN)
            .setSmallIcon(R.drawable.ic_stat_gartano).setContentTitle("Gartano")
            .setContentText("À l'écoute de tes messages").setOngoing(true).setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN).setContentIntent(openApp()).build();
        // From API 34 startForeground takes a service type: remote messaging is used there, data
        // sync on API 29 to 33, and no type below.
        if (Build.VERSION.SDK_INT >= 34) startForeground(ID_LISTEN, listen, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING);
        else if (Build.VERSION.SDK_INT >= 29) startForeground(ID_LISTEN, listen, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID_LISTEN, listen);

        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Returning START_NOT_STICKY after stopSelf tells the system not to recreate the disabled
        // service.
        if (!sp.getBoolean("enabled", false)) { listening = false; stopSelf(); return START_NOT_STICKY; }
        String newPub = sp.getString("pubkey", "");
        List<String> newRelays = new ArrayList<>();
        for (String u : sp.getString("relays", "").split("\n")) {
            if (u.startsWith("wss://") && newRelays.size() < 8) newRelays.add(u);
        }
        if (!newPub.matches("[0-9a-f]{64}") || newRelays.isEmpty()) {
            listening = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // Après une recréation du processus, recharge les listes persistées.
        if (follows.isEmpty()) follows = toSet(Arrays.asList(sp.getString("follows", "").split("\n")));
        // Each set reloads independently. Since setSession also persists, a list deliberately
        // emptied reloads as empty too.
        if (blocked.isEmpty()) blocked = toSet(Arrays.asList(sp.getString("blocked", "").split("\n")));
        if (known.isEmpty()) known = toSet(Arrays.asList(sp.getString("known", "").split("\n")));
        // Même identité et mêmes relais : les connexions existantes sont conservées.
        boolean identityUnchanged = listening && newPub.equals(pubkey) && newRelays.equals(relays);
        // The fields are updated even when unchanged, so onOpen always builds its filter from the
        // current pubkey.
        pubkey = newPub; relays = newRelays;
        if (!identityUnchanged) {
            // The cursor is loaded before connecting because onOpen builds its since value from
            // it.
            loadCursorAndSeen(sp);
            connectAll();
            listening = true;
        }
        // START_STICKY lets the system recreate the service after its process is killed; the
        // stored preferences then drive reconnection.
        return START_STICKY;
    }

    /**
     * The cursor never moves backward, because the persisted value wins only if it is larger. If
     * both are zero the cursor starts at now, so a first run fetches no history. Example:
     * in-memory 0, persisted 1700, gives cursor 1700.
     */
    private void loadCursorAndSeen(SharedPreferences sp) {
        synchronized (InboxService.class) {
            // seen is reloaded only when empty, so a live process keeps its in-memory log rather
            // than the shorter persisted one.
            if (seen.isEmpty()) for (String id : sp.getString("seen", "").split("\n")) if (id.length() >= 16) seen.add(id);
            long now = System.currentTimeMillis() / 1000;
            long persisted = sp.getLong("cursor", 0);
            if (persisted > cursor) cursor = persisted;
            if (cursor <= 0) { cursor = now; sp.edit().putLong("cursor", cursor).apply(); }
        }
    }

    private void persistSeen(boolean force) { persistSeenStatic(this, force); }

    /**
     * Forward-only. It is called from onWrap while the class lock is held.
     */
    private void bumpCursor(long createdAt) {
        if (createdAt <= cursor) return;
        cursor = createdAt;
    }

    @Override public void onDestroy() {
        // Bumping generation first makes pending reconnect timers and the retries triggered by
        // these closes give up. A pending missed-call timer is dropped with the service. The seen
        // log is then written with force so the throttle cannot skip it.
        generation++; listening = false; main.removeCallbacks(missed); closeAll(); persistSeen(true);
        if (instance == this) instance = null;
        super.onDestroy();
    }
    /**
     * Start-only service; binding always returns null.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Channels exist only from API 26. Android keeps settings of a channel that already exists, so
     * edits to these properties may not reach devices where it was created earlier.
     */
    private void channels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel c1 = new NotificationChannel(CH_LISTEN, "Écoute en arrière-plan",
            NotificationManager.IMPORTANCE_MIN);
        c1.setShowBadge(false);
        NotificationChannel c2 = new NotificationChannel(CH_MESSAGES, "Messages",
            NotificationManager.IMPORTANCE_HIGH);
        c2.enableVibration(true);
        NotificationChannel c3 = new NotificationChannel(CH_CALLS, "Appels",
            NotificationManager.IMPORTANCE_HIGH);
        c3.enableVibration(true);
        c3.setVibrationPattern(new long[]{0, 900, 600, 900, 600});
        // Public lockscreen visibility lets the call notification show on a locked screen.
        c3.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        c3.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        nm.createNotificationChannel(c1); nm.createNotificationChannel(c2); nm.createNotificationChannel(c3);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every caller share one PendingIntent. ring
     * uses code 1, so its token extra stays separate.
     */
    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ── Souscription « j'ai un nouveau message » ─────────────────────────────────
    private final Runnable missed = this::missedCall;
    /**
     * True between ring and missed-call handling; stopRinging does nothing while it is false.
     */
    private boolean ringing = false;
    // Au plus une sonnerie par période ; au-delà, simple notification discrète.
    static final long RING_GAP_MS = 5 * 60_000L;

    /**
     * Code 1000 is a normal close. Each listener then sees onClosed and calls retry, which the
     * generation check stops.
     */
    private void closeAll() {
        synchronized (sockets) {
            for (WebSocket s : sockets) s.close(1000, "stop");
            sockets.clear();
        }
    }

    /**
     * generation is bumped before closing so that retries triggered by the closes see a stale
     * value.
     */
    private void connectAll() {
        generation++;
        closeAll();
        // Every relay starts with a 5-second reconnect delay, which doubles on each failure.
        for (String relay : relays) connect(relay, generation, 5_000);
    }

    /**
     * Called directly by connectAll and later on the main thread by retry; the generation check
     * covers both paths.
     */
    private void connect(String relay, int connectGeneration, long delayMs) {
        // Une configuration remplacée pendant le délai ne doit plus rouvrir de zombie.
        if (connectGeneration != generation) return;
        Request req = new Request.Builder().url(relay).build();
        // Tableau pour que l'écouteur puisse retirer sa propre socket.
        WebSocket[] ws = new WebSocket[1];
        // newWebSocket connects asynchronously, and its callbacks arrive on OkHttp threads.
        ws[0] = http.newWebSocket(req, new WebSocketListener() {
            // Per-socket guard: onFailure and onClosed may both fire, but only one reconnect is
            // scheduled.
            private boolean reconnecting = false;
            @Override public void onOpen(WebSocket s, Response r) {
                try {
                    JSONObject filter = new JSONObject();
                    filter.put("kinds", new JSONArray().put(GiftWrapPeek.GIFT_WRAP));
                    filter.put("#p", new JSONArray().put(pubkey));
                    // Reprend un peu avant le curseur (marge d'horloge) ; les ids déjà vus
                    // sont écartés ensuite.
                    filter.put("since", Math.max(0, cursor - 30));
                    // limit caps how many stored events each relay returns for this request.
                    filter.put("limit", 40);
                    // A fixed subscription id is enough because each socket carries a single
                    // subscription.
                    s.send(new JSONArray().put("REQ").put("gartano-inbox").put(filter).toString());
                } catch (Exception ignored) {}
            }
            @Override public void onMessage(WebSocket s, String text) {
                try {
                    JSONArray m = new JSONArray(text);
                    // Other frame types are ignored. The event sits at index 2, after the
                    // subscription id.
                    if (!"EVENT".equals(m.optString(0))) return;
                    JSONObject evt = m.getJSONObject(2);
                    if (evt.optInt("kind") != GiftWrapPeek.GIFT_WRAP) return;
                    // Malformed JSON and handler errors are swallowed, so one bad frame never
                    // closes the socket.
                    onWrap(evt);
                } catch (Exception ignored) {}
            }
            @Override public void onClosed(WebSocket s, int code, String reason) { retry(); }
            @Override public void onFailure(WebSocket s, Throwable t, Response r) { retry(); }
            private void retry() {
                if (reconnecting) return;
                reconnecting = true;
                // The socket is removed from the list before the generation check, so abandoned
                // sockets also leave it.
                synchronized (sockets) { sockets.remove(ws[0]); }
                if (connectGeneration != generation) return;
                // Waits the current delay, then reconnects with the delay doubled, capped at 120
                // s. Example: delayMs 80000 waits 80 s and passes 120000 on.
                long next = Math.min(delayMs * 2, 120_000);
                main.postDelayed(() -> connect(relay, connectGeneration, next), delayMs);
            }
        });
        // Tracked so that closeAll can close it.
        synchronized (sockets) { sockets.add(ws[0]); }
    }

    private void onWrap(JSONObject evt) throws Exception {
        // Events without an id are dropped because deduplication relies on the id.
        String id = evt.optString("id"); if (id.isEmpty()) return;
        long created = evt.optLong("created_at");
        synchronized (InboxService.class) {
            // The check and the add happen atomically under the class lock, so the same event
            // arriving from two relays notifies only once.
            if (seen.contains(id)) return;
            seen.add(id); if (seen.size() > 800) seen.remove(seen.iterator().next());
            if (created > 0) bumpCursor(created);
        }
        // Throttled write made outside the lock.
        persistSeen(false);
        JSONArray tags = evt.optJSONArray("tags");
        // Un 1059 pour nous avec expiration est traité comme une signalisation d'appel,
        // reconnue à sa durée de vie ; sans expiration, c'est un message.
        boolean aboutUs = false, call = false;
        long expiration = 0;
        if (tags != null) {
            for (int i = 0; i < tags.length(); i++) {
                JSONArray tag = tags.optJSONArray(i);
                if (tag == null || tag.length() < 2) continue;
                // aboutUs needs a p tag naming our pubkey; the relay-side filter alone is not
                // relied on.
                if ("p".equals(tag.optString(0)) && pubkey.equals(tag.optString(1))) aboutUs = true;
                if ("expiration".equals(tag.optString(0))) {
                    // Any expiration tag marks the event as call signalling, even if its value
                    // fails to parse and expiration stays 0.
                    call = true;
                    try { expiration = Long.parseLong(tag.optString(1)); } catch (NumberFormatException ignored) {}
                }
            }
        }
        // The event is already recorded as seen, so one that arrives while the app is visible
        // never notifies later.
        if (!aboutUs || appVisible) return;
        if (call) {
            // ttl is the event's lifetime in seconds; age is how long ago it was created. Example:
            // created 1000, expiration 1075, now 1010 gives ttl 75 and age 10, which is an offer.
            long ttl = expiration - created, age = System.currentTimeMillis() / 1000 - created;
            // Tolérance courte contre le décalage d'horloge.
            boolean offer = age > -30 && age < 50 && Math.abs(ttl - CALL_OFFER_LIFE) <= 1;
            // A call end is accepted up to 120 s old, an offer only up to 50 s.
            boolean end = age > -30 && age < 120 && Math.abs(ttl - CALL_END_LIFE) <= 1;
            // Expiration events matching neither lifetime are ignored. Notification work is posted
            // to the main thread, where the ringing state and timers live.
            if (offer) main.post(() -> onCallOffer(evt)); else if (end) main.post(this::stopRinging);
        } else {
            // Message ordinaire : notification sans aperçu du contenu.
            main.post(this::notifyMessage);
        }
    }

    // Identifie l'appelant en déchiffrant l'offre avec la session, si elle est disponible.
    // Seuls les contacts suivis ou connus font sonner, dans la limite de fréquence.
    private void onCallOffer(JSONObject wrap) {
        // sessionSk is read once, so a concurrent clearSession cannot change it during the decode.
        String localSession = sessionSk;
        // A non-null result is compared directly with the lowercase hex contact sets.
        String caller = localSession == null ? null : GiftWrapPeek.callerOfCallOffer(wrap, localSession);
        if (caller != null) {
            // Appelant bloqué : aucune notification.
            if (blocked.contains(caller)) return;
            if (!follows.contains(caller) && !known.contains(caller)) { notifyQuietCall(); return; }
            // Even a followed or known contact rings at most once per RING_GAP_MS across the
            // process.
            if (!rateLimitRing()) { notifyQuietCall(); return; }
            ring(true);
        } else if (rateLimitRing()) {
            // Expéditeur inconnu ou indéchiffrable : prudence maximale.
            notifyQuietCall();
        }
    }
    /**
     * Records the time only when it allows a ring, so denied calls do not extend the quiet window.
     * An unidentified caller that passes also uses up the window.
     */
    private boolean rateLimitRing() {
        long now = System.currentTimeMillis();
        if (now - lastRingAt < RING_GAP_MS) return false;
        lastRingAt = now; return true;
    }
    /**
     * Uses the message channel and id, so it replaces any pending message notification.
     */
    private void notifyQuietCall() {
        if (appVisible) return;
        Notification n = new NotificationCompat.Builder(this, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_gartano).setContentTitle("Gartano")
            .setContentText("Appel possible").setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).setOnlyAlertOnce(true)
            .setContentIntent(openApp()).build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_MESSAGES, n);
    }
    // Le jeton ne sert qu'une fois : il est effacé dès qu'il correspond.
    static boolean takeCallToken(String claimed) {
        // The field is read once. A wrong or null claim leaves the stored token in place.
        String expected = callToken;
        if (expected == null || claimed == null || !expected.equals(claimed)) return false;
        callToken = null;
        return true;
    }

    // ── Appel : sonnerie + plein écran (uniquement si l'app n'est pas au premier plan) ──
    private void ring(boolean sound) {
        if (appVisible) return;
        ringing = true;
        // Cancels any earlier missed-call timer, so a new offer restarts the 45-second window.
        main.removeCallbacks(missed);
        main.postDelayed(missed, RING_MS);

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 128 bits aléatoires : la notification remet ce jeton à MainActivity.
        byte[] token = new byte[16]; new java.security.SecureRandom().nextBytes(token);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, 32 characters in all.
        for (byte b : token) hex.append(String.format("%02x", b));
        // Each ring replaces the token, so only the latest call notification's intent can be
        // redeemed.
        callToken = hex.toString();
        i.putExtra("gartano.call", callToken);
        // Request code 1 keeps this PendingIntent apart from openApp's; FLAG_UPDATE_CURRENT puts
        // the new token in its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_CALLS)
            .setSmallIcon(R.drawable.ic_stat_gartano).setContentTitle("Appel entrant")
            .setContentText("Touche pour répondre dans Gartano")
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
            .setAutoCancel(true).setTimeoutAfter(RING_MS).setContentIntent(pi)
            .addAction(0, "Répondre", pi);
        // Le plein écran n'est demandé que si l'appelant doit faire sonner.
        if (sound) b.setFullScreenIntent(pi, true);
        Notification n = b.build();
        // FLAG_INSISTENT repeats the alert until the notification is cancelled or times out.
        n.flags |= Notification.FLAG_INSISTENT;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_CALL, n);
    }

    /**
     * Run for a call-end event: it turns a ringing call into a missed call at once.
     */
    private void stopRinging() {
        if (!ringing) return;
        main.removeCallbacks(missed);
        missedCall();
    }

    /**
     * Runs after RING_MS or from stopRinging. It always cancels the call notification and adds a
     * missed-call notice unless the app is visible.
     */
    private void missedCall() {
        ringing = false;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        nm.cancel(ID_CALL);
        if (appVisible) return;
        nm.notify(ID_MESSAGES, new NotificationCompat.Builder(this, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_gartano).setContentTitle("Gartano")
            .setContentText("Appel manqué").setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true).setOnlyAlertOnce(true).setContentIntent(openApp()).build());
    }

    private void notifyMessage() {
        // The count only grows here; clearUnread is the only reset.
        unread++;
        long now = System.currentTimeMillis();
        // Example: messages at 0 s and 10 s, with the first sounding and the second updating
        // silently; one at 25 s sounds again since 25000 exceeds 20000.
        boolean sound = now - lastSound > SOUND_GAP_MS;
        if (sound) lastSound = now;
        // Example: the third unread message reads "3 nouveaux messages".
        String text = unread == 1 ? "Nouveau message" : unread + " nouveaux messages";
        Notification n = new NotificationCompat.Builder(this, CH_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_gartano).setContentTitle("Gartano")
            .setContentText(text).setNumber(unread).setAutoCancel(true)
            .setOnlyAlertOnce(!sound).setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp()).build();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(ID_MESSAGES, n);
    }

}
