/*
 * Rings an incoming call natively. start() passes the call's extras to this service as a
 * foreground start; onStartCommand then posts the ring notification, goes foreground, starts sound
 * and vibration, and arms a main-thread timer that ends the ring and may post a missed-call card.
 * stop(), a null intent and ACTION_STOP all lead to shutdown(), which clears the timer, releases
 * the player and vibrator, removes the foreground notification and stops the service. INSTANCE and
 * callId are the shared state that lets static stop() reach the live service, and only when the
 * case matches.
 */
package email.vne.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service that owns the ring loop via a native MediaPlayer plus vibration, and
 * auto-dismisses an unanswered ring after 50 seconds.
 */
public class RingService extends Service {

    static final String ACTION_START = "email.vne.app.RING_START";
    static final String ACTION_STOP = "email.vne.app.RING_STOP";
    /**
     * Set by each handled start and cleared in onDestroy or on the foreground-failure path, so
     * stop() finds only a service that owns a ring.
     */
    private static volatile RingService INSTANCE;

    private MediaPlayer ringer;
    private Vibrator vibrator;
    /**
     * Case id of the current ring, compared by RingGate against each new intent's id.
     */
    private String callId;
    /**
     * Used only for the unanswered-ring timeout, so removeCallbacksAndMessages(null) drops just
     * that pending task.
     */
    private final Handler timeout = new Handler(Looper.getMainLooper());

    static void start(Context ctx, String callId, String title, String body, String url,
                      String declineToken, String declineExp, String declineUid) {
        // The url travels as "vne.call.surface", the same key MainActivity reads on accept.
        Intent i = new Intent(ctx, RingService.class).setAction(ACTION_START)
            .putExtra("vne.call.id", callId)
            .putExtra("vne.call.title", title)
            .putExtra("vne.call.body", body)
            .putExtra("vne.call.surface", url)
            .putExtra("vne.call.dtoken", declineToken)
            .putExtra("vne.call.dexp", declineExp)
            .putExtra("vne.call.duid", declineUid);
        // Starts the service as a foreground service, so onStartCommand must call startForeground
        // promptly, which it does before ringing.
        ContextCompat.startForegroundService(ctx, i);
    }

    static void stop(Context ctx, String callId) {
        RingService s = INSTANCE;
        // A null callId stops whatever is ringing; otherwise only a matching case stops, so a late
        // cancel for call A leaves a newer ring for B alone.
        if (s != null && (callId == null || callId.equals(s.callId))) {
            new Handler(Looper.getMainLooper()).post(s::shutdown);
        }
        // Runs even when no instance matched, so the notification is dismissed either way.
        IncomingCall.dismiss(ctx, callId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no call to ring, so it is treated like a stop.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            shutdown();
            return START_NOT_STICKY;
        }

        final String incomingCallId = intent.getStringExtra("vne.call.id");
        final String title = intent.getStringExtra("vne.call.title");
        final String body = intent.getStringExtra("vne.call.body");
        final String url = intent.getStringExtra("vne.call.surface");
        final String declineToken = intent.getStringExtra("vne.call.dtoken");
        final String declineExp = intent.getStringExtra("vne.call.dexp");
        final String declineUid = intent.getStringExtra("vne.call.duid");

        // ringer != null stands for already ringing. Example: ringing A, intent for A gives false
        // and the loop is kept; intent for B gives true and A's notification is dismissed first.
        final boolean startRinging = RingGate.shouldStartNewRing(callId, ringer != null, incomingCallId);
        if (startRinging && callId != null && !callId.equals(incomingCallId)) {
            IncomingCall.dismiss(this, callId);
        }
        INSTANCE = this;
        callId = incomingCallId;

        // Always (re)post the full-screen ring notification.
        Notification fullScreen = IncomingCall.buildRing(this, callId, title, body, url, declineToken, declineExp, declineUid, false);

        // If the service cannot go foreground, post the ring as a heads-up notification instead
        // and stop without ringing.
        try {
            // The notification id comes from the case id, so a repeat for the same case replaces
            // its notification.
            ServiceCompat.startForeground(this, IncomingCall.notificationId(callId), fullScreen,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL : 0);
        } catch (Exception e) {
            Notification headsUp = IncomingCall.buildRing(this, callId, title, body, url, declineToken, declineExp, declineUid, true);
            try {
                NotificationManagerCompat.from(this).notify(IncomingCall.notificationId(callId), headsUp);
            } catch (SecurityException ignored /* POST_NOTIFICATIONS denied */) {}
            INSTANCE = null; // no ring started, no timeout posted — nothing outlives this intent
            stopSelf();
            return START_NOT_STICKY;
        }

        // Clearing before reposting restarts the full 50-second window on every delivery, same
        // case included.
        timeout.removeCallbacksAndMessages(null);
        // A repeated delivery for the SAME case keeps the existing ring loop instead of stacking another one.
        if (startRinging) startRinging();
        timeout.postDelayed(this::onTimeout, 50_000);
        return START_NOT_STICKY;
    }

    private void onTimeout() {
        final String activeCallId = callId;
        shutdown();

        // A card is posted only if the case was rung and not yet resolved; marking it resolved
        // afterwards makes a later cancel skip its own card.
        if (activeCallId != null && CallStore.wasRungUnresolved(this, activeCallId)) {
            String caller = CallStore.title(this, activeCallId);
            IncomingCall.postMissed(this, activeCallId, caller);
            CallStore.markResolved(this, activeCallId);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance is not unset.
        if (INSTANCE == this) INSTANCE = null;
        timeout.removeCallbacksAndMessages(null);
        stopRinging();
        super.onDestroy();
    }

    private void shutdown() {
        timeout.removeCallbacksAndMessages(null);
        stopRinging();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void startRinging() {
        // Releases any earlier player and vibrator so switching cases never leaves two loops.
        stopRinging();
        // Looping MediaPlayer on the default ringtone.
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringer = new MediaPlayer();
            ringer.setDataSource(this, uri);
            ringer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            ringer.setLooping(true);
            ringer.prepare();
            ringer.start();
        } catch (Exception ignored) {}

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Waits 0 ms, vibrates 1000 ms, pauses 800 ms; repeat index 0 loops the whole pattern
            // until cancel().
            long[] pattern = {0, 1000, 800};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrateLegacy(pattern);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrateLegacy(long[] pattern) { vibrator.vibrate(pattern, 0); }

    private void stopRinging() {
        if (ringer != null) {
            // stop() can throw when the player never reached a prepared state; release still runs.
            try { ringer.stop(); } catch (Exception ignored) {}
            ringer.release();
            ringer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
