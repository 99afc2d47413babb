package email.vne.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Extends Capacitor PushNotifications' MessagingService. Data-only `call-cancel` pushes are always
 * handled natively; `call` pushes ring natively and `chat` pushes render a native notification
 * while the app is not in the foreground. Everything else goes to the plugin.
 */
public class VneMessagingService extends MessagingService {

    // A ring push older than this becomes a missed-call notification instead of ringing.
    // Sender-stamped; an unparseable timestamp is not treated as stale.
    private static final long STALE_TOLERANCE_MS = 5 * 60 * 1000;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String type = data.get("type");

        // Cancels are handled natively even in the foreground, so a native ring is always torn
        // down.
        if ("call-cancel".equals(type)) {
            handleCancel(data.get("callId"), data.get("reason"));
            return;
        }
        // A call push in the foreground goes to the plugin, so JS handles the ring.
        if ("call".equals(type) && !isAppInForeground(this)) {
            handleRing(data);
            return;
        }
        if ("chat".equals(type) && !isAppInForeground(this)) {
            ChatNotification.show(this, data);
            return;
        }
        // Foreground or other types: let the plugin dispatch to JS.
        super.onMessageReceived(message);
    }

    /** Caller hung up / answered elsewhere / backend superseded. */
    private void handleCancel(String callId, String reason) {
        if (callId == null) return;
        boolean answeredElsewhere = "answered_elsewhere".equals(reason);
        // Read "unresolved" BEFORE marking the case, so only a still-open ring gets a card.
        boolean unresolved = CallStore.wasRungUnresolved(this, callId);
        // The cancelled mark lets a ring push that arrives later see the case as dead in
        // handleRing.
        CallStore.markCancelled(this, callId);
        CallStore.markResolved(this, callId);
        RingService.stop(this, callId); // stops the ringer and dismisses the ring notification

        // setPackage limits the broadcast to this app.
        sendBroadcast(new Intent(CallDismissReceiver.ACTION_DISMISS_UI).setPackage(getPackageName()));

        if (!unresolved) return; // already resolved
        if (answeredElsewhere) {
            IncomingCall.postAnsweredElsewhere(this, callId, CallStore.title(this, callId));
            return;
        }
        IncomingCall.postMissed(this, callId, CallStore.title(this, callId));
    }

    /** Ring push while backgrounded: ring immediately and post ringing-push. */
    private void handleRing(Map<String, String> data) {
        String callId = data.get("callId");
        String title = data.get("title");
        // A cancel that arrived before this push: never ring a dead case.
        if (CallStore.isCancelled(this, callId)) {
            IncomingCall.postMissed(this, callId, title);
            return;
        }
        // Checked after the cancel test, so a cancelled case gets a missed card either way.
        if (isStale(data)) {
            IncomingCall.postMissed(this, callId, title);
            return;
        }
        // The case is marked rung before the service starts, so the timeout and cancel paths find
        // it unresolved.
        CallStore.markRung(this, callId, title);
        RingService.start(this, callId, title, data.get("body"), data.get("url"),
            data.get("declineToken"), data.get("declineExp"), data.get("declineUid"));

        // Ringing receipt: only for a url that CallLinks maps to '/connect', with a decline token
        // and a UUID call id.
        String url = data.get("url");
        String declineToken = data.get("declineToken");
        if ("/connect".equals(CallLinks.surfacePath(url))
                && declineToken != null && !declineToken.isEmpty() && CallLinks.isUuid(callId)) {
            CallBeacon.post("/api/v1/app/calls/" + callId + "/ringing-push",
                declineToken, data.get("declineExp"), data.get("declineUid"));
        }
    }

    private boolean isStale(Map<String, String> data) {
        String sentAt = data.get("sentAt");
        if (sentAt == null) return false; // missing timestamp: not stale
        try {
            // A push sent 5 minutes and 1 ms ago is stale. A timestamp in the future gives a
            // negative age and is never stale.
            return System.currentTimeMillis() - Long.parseLong(sentAt) > STALE_TOLERANCE_MS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** True when our process is in the foreground (an activity is visible). */
    static boolean isAppInForeground(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // If the process state cannot be read, the app counts as backgrounded, so call and chat
        // pushes are rendered natively.
        if (am == null) return false;
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (p.pid == myPid) {
                // Lower importance values are more foreground, so anything at or above
                // IMPORTANCE_FOREGROUND counts. The loop stops at this process's own entry.
                if (p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
