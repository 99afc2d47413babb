/*
 * Runs push handling on a device whose NotificationManager throws SecurityException from notify
 * while POST_NOTIFICATIONS is not granted. Missed calls and chats that could not be shown must be
 * counted in PermStore instead, and no notification may appear. The shadow replaces Robolectric's
 * notify for every notification posted in the test.
 */
package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** A device that refuses to post notifications while POST_NOTIFICATIONS is not granted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationsDeniedTest.RefusingNotificationManager.class)
public class NotificationsDeniedTest {

    @Implements(NotificationManager.class)
    public static class RefusingNotificationManager extends ShadowNotificationManager {
        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // The permission is checked on every call, so granting it would let notifications
            // through again.
            if (app().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("POST_NOTIFICATIONS not granted");
            }
            super.notify(tag, id, notification);
        }
    }

    @Test
    public void missedCallsAndChatsThatCantBeShownAreCounted() {
        background();
        // Both pushes for call 'a' have sentAt 1, far past the 5-minute limit, so both are missed
        // but only counted once. Call 'b' is cancelled before it rings and adds the second call.
        // The chat adds one chat.
        push(Map.of("type", "call", "callId", "a", "title", "Lan", "sentAt", "1"));
        push(Map.of("type", "call", "callId", "a", "title", "Lan", "sentAt", "1"));
        push(Map.of("type", "call-cancel", "callId", "b"));
        push(Map.of("type", "call", "callId", "b", "title", "Minh"));
        push(Map.of("type", "chat", "surface", "tenant", "convId", CONV_ID, "body", "Chào"));

        PermStore.State missed = PermStore.snapshot(app());
        assertEquals(2, missed.calls);
        assertEquals(1, missed.chats);
        assertTrue(notifications().isEmpty());
    }
}
