/*
 * Robolectric tests that drive the app's MainActivity through the same bridge calls its web page
 * makes. Each test launches the app as the launcher does, then posts plugin calls with
 * TestHost.send or callPlugin and matches substrings of the JavaScript the bridge evaluates in
 * reply. They check that pushes reach a web listener both in the foreground and after the process
 * goes to the background, and what the PermGate plugin reports, counts, clears and opens.
 */
package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebLayerTest {

    @Test
    public void foregroundPushesAndOtherTypesReachTheWebListener() throws Exception {
        MainActivity activity = launch().get();
        // The listener's callback id stays registered, so each later push is answered under this
        // same id and answer() can wait on it repeatedly.
        String listener = send(activity, "PushNotifications", "addListener",
                new JSONObject().put("eventName", "pushNotificationReceived"));

        push(Map.of("type", "chat", "surface", "tenant", "convId", CONV_ID, "body", "Chào"));
        String js = answer(activity, listener);
        assertTrue(js, js.contains("\"body\":\"Chào\""));
        // A chat pushed while the app is in the foreground only reaches the web listener; no
        // system notification is posted.
        assertTrue(notifications().isEmpty());

        background();
        push(Map.of("type", "announcement", "body", "Bảo trì lúc 22h"));
        js = answer(activity, listener);
        assertTrue(js, js.contains("\"body\":\"Bảo trì lúc 22h\""));
    }

    @Test
    public void permGateReportsStatusFromTheWebLayer() throws Exception {
        MainActivity activity = launch().get();
        String js = callPlugin(activity, "PermGate", "status", new JSONObject());
        // Permission is not granted at launch, so notif reads off; sdk reflects the emulated API
        // level.
        assertTrue(js, js.contains("\"notif\":\"off\"") && js.contains("\"sdk\":35"));

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        js = callPlugin(activity, "PermGate", "status", new JSONObject());
        assertTrue(js, js.contains("\"notif\":\"granted\""));

        // Turning notifications off at the system level wins over the granted permission, so notif
        // reads off again.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        js = callPlugin(activity, "PermGate", "status", new JSONObject());
        assertTrue(js, js.contains("\"notif\":\"off\""));
    }

    @Test
    public void permGateCountsAndClearsMissedCallsAndChats() throws Exception {
        MainActivity activity = launch().get();
        PermStore.recordMissedCall(app(), CALL_ID);
        PermStore.recordMissedChat(app());
        String js = callPlugin(activity, "PermGate", "missed", new JSONObject());
        assertTrue(js, js.contains("\"calls\":1") && js.contains("\"chats\":1"));

        // The reply is ignored, but callPlugin waits for it, so the next missed call sees the
        // cleared counts.
        callPlugin(activity, "PermGate", "clearMissed", new JSONObject());
        js = callPlugin(activity, "PermGate", "missed", new JSONObject());
        assertTrue(js, js.contains("\"calls\":0") && js.contains("\"chats\":0"));
    }

    @Test
    public void permGateOpensTheSettingsScreens() throws Exception {
        MainActivity activity = launch().get();
        callPlugin(activity, "PermGate", "openNotificationSettings", new JSONObject());
        // getNextStartedActivity takes the intent off the queue, so each check sees only the
        // intent from the call just before it.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shown.getAction());
        assertEquals(app().getPackageName(), shown.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        callPlugin(activity, "PermGate", "openFsiSettings", new JSONObject());
        shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shown.getAction());
        assertEquals("package:" + app().getPackageName(), shown.getDataString());

        // A device without that screen: the app details page instead.
        shadowOf(app()).checkActivities(true);
        ComponentName details = new ComponentName("com.android.settings", "Details");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(details);
        // The filter matches the fallback intent's form: the default category and a package-scheme
        // URI.
        IntentFilter filter = new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(details, filter);
        callPlugin(activity, "PermGate", "openFsiSettings", new JSONObject());
        shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
    }
}
