package email.vne.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports notification permission state and missed-call/chat counters to the web layer.
 *  - status(): notifications/FSI grant state and whether full-screen ringing is allowed
 *  - missed(): the recorded missed-call and missed-chat counters
 *  - clearMissed(): reset the counters
 *  - openNotificationSettings() / openFsiSettings(): open the settings screens to fix what is off
 *    (the FSI screen exists on Android 14+; older versions fall back to the app's details page)
 */
@CapacitorPlugin(name = "PermGate")
public class PermGate extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        final Context ctx = getContext();
        final int api = Build.VERSION.SDK_INT;
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        boolean enabled = nm.areNotificationsEnabled();
        // Below API 33 there is no runtime notification permission, so it counts as held.
        boolean permitted = api < 33
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        // canUseFullScreenIntent is queried only on API 34+. Below that, full-screen ringing
        // counts as allowed.
        boolean fsi = api < 34 || NotificationManagerCompat.from(ctx).canUseFullScreenIntent();

        JSObject ret = new JSObject();
        // The result is a string "granted" or "off" for notif, a boolean for fsi, and the SDK int
        // for sdk.
        ret.put("notif", PermRules.notifGranted(api, permitted, enabled) ? "granted" : "off");
        ret.put("fsi", PermRules.fsiAllowed(api, fsi));
        ret.put("sdk", api);
        call.resolve(ret);
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, pkg());
        openSettings(i);
        // The call is always resolved, so the web layer is never told whether a screen actually
        // opened.
        call.resolve();
    }

    @PluginMethod
    public void openFsiSettings(PluginCall call) {
        // The dedicated Android 14+ toggle screen; below 14 open the app's Settings page.
        Intent i = Build.VERSION.SDK_INT >= 34
            ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + pkg()))
            : null;
        // Below 34 the intent is null, so openSettings goes straight to the app details page.
        openSettings(i);
        call.resolve();
    }

    @PluginMethod
    public void missed(PluginCall call) {
        PermStore.State s = PermStore.snapshot(getContext());
        JSObject ret = new JSObject();
        ret.put("calls", s.calls);
        ret.put("chats", s.chats);
        call.resolve(ret);
    }

    @PluginMethod
    public void clearMissed(PluginCall call) {
        PermStore.clear(getContext());
        call.resolve();
    }

    private String pkg() { return getContext().getPackageName(); }

    private void openSettings(Intent preferred) {
        // The details page is used when there is no preferred intent, or when starting the
        // preferred intent throws.
        if (preferred != null && launch(preferred)) return;
        launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg())));
    }

    private boolean launch(Intent intent) {
        try {
            Activity a = getActivity();
            if (a != null) a.startActivity(intent);
            else getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            // Returns false only when startActivity throws. A failure of the fallback launch is
            // not reported further.
            return false;
        }
    }
}
