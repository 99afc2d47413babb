/*
 * Robolectric tests of chat pushes. Each push feeds one MessagingStyle notification per
 * conversation, looked up by ChatNotification.notificationId with surface 'tenant'. The
 * notification's inline reply is posted to the server with the session cookie. chat() builds the
 * push, shown() and messages() read the posted notification back, and reply() drives the reply
 * action the way the system does when the user types. Both sent replies and failure notices are
 * appended to the same notification, so tests wait on its last message.
 */
package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import email.vne.app.stubs.ApiServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

    @Before
    public void setUp() {
        background();
    }

    /**
     * Builds a tenant chat push. msgId is what a repeated push is matched on, and title becomes
     * the sender.
     */
    static Map<String, String> chat(String convId, String msgId, String body) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "chat");
        data.put("surface", "tenant");
        data.put("convId", convId);
        data.put("msgId", msgId);
        data.put("title", "Lan");
        data.put("body", body);
        return data;
    }

    /**
     * Returns null once the conversation's notification has been cancelled.
     */
    static Notification shown(String convId) {
        return shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(ChatNotification.notificationId("tenant", convId));
    }

    static List<NotificationCompat.MessagingStyle.Message> messages(String convId) {
        return NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(shown(convId)).getMessages();
    }

    static String lastText(String convId) {
        List<NotificationCompat.MessagingStyle.Message> m = messages(convId);
        return m.get(m.size() - 1).getText().toString();
    }

    /** Types a reply into the notification's reply action and sends it, as the user does. */
    static void reply(String convId, String text) throws Exception {
        // actions[0] is the 'Trả lời' reply action. The typed text is added to a fill-in intent
        // under KEY_REPLY through its RemoteInputs, matching what the system delivers; idle() lets
        // the send start.
        Notification.Action action = shown(convId).actions[0];
        Bundle typed = new Bundle();
        typed.putCharSequence(ChatNotification.KEY_REPLY, text);
        Intent fill = new Intent();
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fill, typed);
        action.actionIntent.send(app(), 0, fill);
        idle();
    }

    @Test
    public void chatPushesShowOneConversationNotificationEach() {
        String conv = UUID.randomUUID().toString();
        push(chat(conv, "m1", "Chào"));
        push(chat(conv, "m2", "Bạn khỏe không"));
        // The same msgId pushed twice still leaves two messages, not three.
        push(chat(conv, "m2", "Bạn khỏe không"));
        assertEquals(2, messages(conv).size());
        assertEquals(ChatNotification.CHANNEL_ID, shown(conv).getChannelId());
        assertEquals("Trả lời", shown(conv).actions[0].title.toString());

        String dept = UUID.randomUUID().toString();
        Map<String, String> quiet = chat(dept, "d1", "Họp lúc 9h");
        // A department conversation with request '1' goes to the quiet channel, takes 'Nhóm' as
        // its conversation title and has no reply action. The two conversations give two
        // notifications.
        quiet.put("convKind", "depart" + "ment");
        quiet.put("request", "1");
        push(quiet);
        Notification n = shown(dept);
        assertEquals(ChatNotification.CHANNEL_QUIET_ID, n.getChannelId());
        assertEquals("Nhóm", n.extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
        assertNull(n.actions);
        assertEquals(2, notifications().size());
    }

    @Test
    public void openingAChatNotificationLoadsTheConversationAndClearsIt() throws Exception {
        ActivityController<MainActivity> app = launch();
        push(chat(CONV_ID, "m1", "Chào"));

        // Opening the content intent and handing it to the running activity must load
        // /tin-nhan?focus= for the conversation, cancel its notification and empty its stored
        // messages.
        shown(CONV_ID).contentIntent.send();
        app.newIntent(shadowOf(app()).getNextStartedActivity());

        assertEquals(CallLinks.ORIGIN + "/tin-nhan?focus=" + CONV_ID, loadedUrl(app.get()));
        assertNull(shown(CONV_ID));
        assertTrue(ChatStore.load(app(), "tenant:" + CONV_ID).msgs.isEmpty());
    }

    @Test
    public void inlineReplyIsSentWithTheSessionCookieAndShownAsOwn() throws Exception {
        ApiServer server = ApiServer.start();
        String conv = UUID.randomUUID().toString();
        // The server accepts a message only for this cookie and conversation pair.
        server.addSession("vne_session=s-" + conv, conv);
        CookieManager.getInstance().setCookie(CallLinks.ORIGIN, "vne_session=s-" + conv);
        push(chat(conv, "m1", "Chào"));

        reply(conv, "Ok nhé");

        assertEquals(List.of("Ok nhé"), await(() -> server.messages(conv)));
        assertTrue(await(() -> messages(conv).size() == 2));
        assertEquals("Ok nhé", lastText(conv));
        // The reply shows up as the second message with no person, which MessagingStyle displays
        // as the user's own.
        assertNull(messages(conv).get(1).getPerson());
    }

    @Test
    public void failedInlineReplyShowsItsNoticeWithTheUnsentText() throws Exception {
        ApiServer server = ApiServer.start();
        String mine = UUID.randomUUID().toString();
        String left = UUID.randomUUID().toString();
        String gone = UUID.randomUUID().toString();
        server.addSession("vne_session=me-" + mine, mine);
        server.addSession("vne_session=other-" + mine, left);
        // Each row is cookie, conversation and expected notice: an expired session, a session tied
        // to another conversation, a conversation the server does not know, and no cookie at all.
        String[][] cases = {
            {"vne_session=expired-" + mine, mine, "Phiên hết hạn — chạm để mở app và trả lời"},
            {"vne_session=me-" + mine, left, "Bạn không còn trong cuộc trò chuyện này"},
            {"vne_session=me-" + mine, gone, "Chưa gửi được — chạm để mở app"},
            {null, mine, "Phiên hết hạn — chạm để mở app và trả lời"},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            String text = "Ok " + i;
            // Cookies are cleared every round, so one case's cookie cannot carry into the next.
            CookieManager.getInstance().removeAllCookies(null);
            if (c[0] != null) CookieManager.getInstance().setCookie(CallLinks.ORIGIN, c[0]);
            // The msgId is built from the notice text so each case's push is a new message.
            push(chat(c[1], "m-" + c[2], "Chào"));
            reply(c[1], text);
            // The failure notice and the unsent text are joined with ' · Tin chưa gửi: '.
            String expected = c[2] + " · Tin chưa gửi: " + text;
            assertTrue(expected, await(() -> expected.equals(lastText(c[1]))));
        }
        // None of the failing cases may have delivered a message to the conversation.
        assertTrue(server.messages(mine).isEmpty());
    }
}
