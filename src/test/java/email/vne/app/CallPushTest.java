/*
 * Robolectric tests of the call push path. A 'call' push starts RingService, which posts the
 * IncomingCall ring notification, plays and vibrates, and sends a ringing receipt. The ring ends
 * on a 'call-cancel' push, on a 50-second timeout, or on the notification's answer or decline
 * action. ring() and cancel() build the pushes, ringService() does the system's part of starting
 * the service, and cards() reads back the cards on CHANNEL_MISSED_ID. setUp counts
 * ACTION_DISMISS_UI broadcasts, so tests can check how often the call UI was told to close.
 */
package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import email.vne.app.stubs.ApiServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallPushTest {

    /**
     * Counts the ACTION_DISMISS_UI broadcasts received since setUp; each test gets a fresh
     * instance, so the count starts at zero.
     */
    private int uiDismissals;

    @Before
    public void setUp() {
        background();
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                uiDismissals++;
            }
        }, new IntentFilter(CallDismissReceiver.ACTION_DISMISS_UI), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Builds a ring push for one call. The decline token is 'tok-' plus the call id so receipts
     * can be matched to their call, and sentAt is now so the push is not treated as stale.
     */
    static Map<String, String> ring(String callId, String url) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "call");
        data.put("callId", callId);
        data.put("title", "Lan");
        data.put("body", "Cuộc gọi thoại");
        data.put("url", url);
        data.put("declineToken", "tok-" + callId);
        data.put("declineExp", "1893456000000");
        data.put("declineUid", "u-7");
        data.put("sentAt", Long.toString(System.currentTimeMillis()));
        return data;
    }

    /**
     * Builds a cancel push. The reason is left out when null; 'answered_elsewhere' gives the
     * answered-elsewhere card instead of a missed card.
     */
    static Map<String, String> cancel(String callId, String reason) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "call-cancel");
        data.put("callId", callId);
        if (reason != null) data.put("reason", reason);
        return data;
    }

    /** Runs the RingService that the push started, as the system does. */
    static ServiceController<RingService> ringService() {
        // Takes the next started-service intent, fails unless it targets RingService, then creates
        // the service with that intent and delivers one start command.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(RingService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(RingService.class, started).create().startCommand(0, 1);
    }

    static boolean vibrating() {
        return shadowOf(app().getSystemService(Vibrator.class)).isVibrating();
    }

    /** The texts of the call cards shown, each as "title: text". */
    static List<String> cards() {
        // Only CHANNEL_MISSED_ID is kept, so the ring notification on CHANNEL_RING_ID never shows
        // up here. Answered-elsewhere cards share the missed channel and are included.
        return notifications().stream()
                .filter(n -> IncomingCall.CHANNEL_MISSED_ID.equals(n.getChannelId()))
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getString(Notification.EXTRA_TEXT))
                .toList();
    }

    @Test
    public void backgroundCallPushRingsAndSendsTheRingingReceipt() throws Exception {
        ApiServer server = ApiServer.start();
        String id = UUID.randomUUID().toString();
        // Registers the default ringtone with Robolectric's media player as a 30-second clip, so
        // the ringer can be prepared and start playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30_000, 0));
        push(ring(id, "/connect"));
        ServiceController<RingService> service = ringService();

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertEquals("Lan", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Từ chối", n.actions[0].title.toString());
        assertEquals("Trả lời", n.actions[1].title.toString());
        // In buildRing a full-screen intent is only set when headsUp is false, so its presence
        // means the service reached the foreground.
        assertNotNull(n.fullScreenIntent);
        Field ringer = RingService.class.getDeclaredField("ringer");
        ringer.setAccessible(true);
        assertTrue(((MediaPlayer) ringer.get(service.get())).isPlaying());
        assertTrue(vibrating());
        assertTrue(CallStore.wasRungUnresolved(app(), id));

        // The ringing receipt carries the push's declineToken as token and its declineUid as uid.
        List<JSONObject> receipts = await(() -> server.receipts("/api/v1/app/calls/" + id + "/ringing-push"));
        assertEquals("tok-" + id, receipts.get(0).getString("token"));
        assertEquals("u-7", receipts.get(0).getString("uid"));

        String full = UUID.randomUUID().toString();
        // A ring whose url is a full ORIGIN link rather than a path still sends its ringing
        // receipt under /api/v1/app/calls/.
        push(ring(full, CallLinks.ORIGIN + "/connect/room"));
        assertFalse(await(() -> server.receipts("/api/v1/app/calls/" + full + "/ringing-push")).isEmpty());
    }

    @Test
    public void cancelledOrStaleRingGivesAMissedCardInsteadOfRinging() {
        // Covers both early-out cases: a ring after a cancel for the same id, and a ring whose
        // sentAt is 2 seconds past the 5-minute limit. Neither starts RingService, and each leaves
        // one missed card.
        push(cancel("dead", null));
        push(ring("dead", "/connect"));
        Map<String, String> late = ring("late", "/connect");
        late.put("sentAt", Long.toString(System.currentTimeMillis() - 5 * 60 * 1000 - 2000));
        push(late);

        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(List.of("Cuộc gọi nhỡ: Lan", "Cuộc gọi nhỡ: Lan"), cards());
    }

    @Test
    public void cancelWhileRingingStopsTheRingAndLeavesOneCard() {
        push(ring("c1", "/tin-nhan"));
        ServiceController<RingService> first = ringService();
        // The cancel is sent twice. postMissed checks CallStore.hasMissed before posting, so the
        // second cancel adds no second card.
        push(cancel("c1", null));
        push(cancel("c1", null));
        assertTrue(shadowOf(first.get()).isStoppedBySelf());
        assertFalse(vibrating());
        assertEquals(List.of("Cuộc gọi nhỡ: Lan"), cards());

        push(ring("c2", "/tin-nhan"));
        ringService();
        // With reason answered_elsewhere the call gets the answered-elsewhere card rather than a
        // missed card, for 2 cards in all. uiDismissals reaches 3 across the three cancel pushes
        // in this test.
        push(cancel("c2", "answered_elsewhere"));
        assertTrue(cards().contains("Lan: Đã trả lời trên thiết bị khác"));
        assertEquals(2, cards().size());
        assertEquals(3, uiDismissals);
    }

    @Test
    public void unansweredRingTimesOutAfter50SecondsWithOneMissedCard() {
        push(ring("t1", "/connect"));
        ServiceController<RingService> service = ringService();
        // 49 seconds of idling leaves no card and one more second ends the ring, which pins the
        // timeout at 50 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(49));
        assertTrue(cards().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(vibrating());
        assertEquals(List.of("Cuộc gọi nhỡ: Lan"), cards());
        // A cancel after the timeout adds no card, because the timeout already set the call's
        // missed marker.
        push(cancel("t1", null));
        assertEquals(1, cards().size());
    }

    @Test
    public void answerFromTheRingNotificationOpensTheAnswerUrl() throws Exception {
        ActivityController<MainActivity> app = launch();
        push(ring(CALL_ID, "/connect"));
        ServiceController<RingService> service = ringService();
        assertNotNull(shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(IncomingCall.notificationId(CALL_ID)));

        // actions[1] is 'Trả lời'. Sending it starts MainActivity with the accept extras, and
        // handing that intent to the running activity must load the answer URL, stop the ring,
        // resolve the call and remove the ring notification.
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        app.newIntent(shadowOf(app()).getNextStartedActivity());

        assertEquals(CallLinks.ORIGIN + "/connect?canswer=" + CALL_ID, loadedUrl(app.get()));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(CallStore.wasRungUnresolved(app(), CALL_ID));
        assertNull(shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(IncomingCall.notificationId(CALL_ID)));
    }

    @Test
    public void declineFromTheRingNotificationResolvesStopsAndSendsTheDeclineReceipt() throws Exception {
        ApiServer server = ApiServer.start();
        // Decline receipts go under /api/v1/app/calls/ for surfaces containing '/connect', whether
        // given as a path or a full link, and under /api/v1/call/ for the rest.
        for (String surface : new String[] {"/connect", CallLinks.ORIGIN + "/connect/room", "/tin-nhan"}) {
            String id = UUID.randomUUID().toString();
            push(ring(id, surface));
            ServiceController<RingService> service = ringService();

            // actions[0] is 'Từ chối', the CallDismissReceiver broadcast built in buildRing;
            // idle() lets the receiver's work finish before the checks.
            shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
            idle();

            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            assertFalse(CallStore.wasRungUnresolved(app(), id));
            String path = surface.contains("/connect") ? "/api/v1/app/calls/" : "/api/v1/call/";
            List<JSONObject> receipts = await(() -> server.receipts(path + id + "/decline-push"));
            assertEquals("tok-" + id, receipts.get(0).getString("token"));
        }
        // One UI dismissal is expected for each of the three declined calls.
        assertEquals(3, uiDismissals);
    }
}
