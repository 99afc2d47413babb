package email.vne.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dismisses a call: marks it resolved, stops the ringer, tells the in-app UI to close it and,
 * when a decline token came along, declines the call at the server.
 */
public class CallDismissReceiver extends BroadcastReceiver {

    static final String ACTION_DISMISS = "email.vne.app.CALL_DISMISS";
    static final String ACTION_DISMISS_UI = "email.vne.app.CALL_DISMISS_UI";

    @Override
    public void onReceive(Context context, Intent intent) {
        String callId = intent.getStringExtra("vne.call.id");
        // After this, wasRungUnresolved reports false for this id; a null id is ignored by
        // CallStore.
        CallStore.markResolved(context, callId);
        RingService.stop(context, callId);
        // Tell the in-app UI to drop the call too.
        context.sendBroadcast(
                new Intent(ACTION_DISMISS_UI)
                        .setPackage(context.getPackageName()));
        // Decline at the server when a token is present and the id is a well-formed UUID.
        String token = intent.getStringExtra("vne.call.dtoken");
        String expires = intent.getStringExtra("vne.call.dexp");
        String userId = intent.getStringExtra("vne.call.duid");
        String surface = intent.getStringExtra("vne.call.surface");
        // The UUID check keeps the id free of characters that would change the request path.
        if (callId != null && token != null && !token.isEmpty() && CallLinks.isUuid(callId)) {
            // A surface that CallLinks maps to /connect (a bare path or a full app URL) picks the
            // app-calls path; any other surface uses /api/v1/call.
            String path = "/connect".equals(CallLinks.surfacePath(surface))
                    ? "/api/v1/app/calls/" + callId + "/decline-push"
                    : "/api/v1/call/" + callId + "/decline-push";
            CallBeacon.post(path, token, expires, userId);
        }
    }
}
