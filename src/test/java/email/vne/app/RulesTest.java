/*
 * Unit tests of the pure rules behind push handling, mostly called directly without an activity.
 * They cover ChatStore trimming and pruning, CallStore marker ages, CallLinks and ChatLinks URL
 * mapping, PermRules by API level, PermStore missed counters, RingGate, avatar initials, and the
 * 5-minute age limit for ring pushes. Store tests read the vne_chat_store and vne_call_store
 * SharedPreferences files directly to see what is kept.
 */
package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A fixed clock, so ages such as 47 and 49 hours are exact.
     */
    private static final long NOW = 1_800_000_000_000L;
    private static final long HOUR = 60 * 60 * 1000L;

    private static ChatStore.Msg msg(String id, long ts) {
        return new ChatStore.Msg(id, "Lan", "b" + id, ts);
    }

    @Test
    public void chatStoreDropsExpiredAndDuplicateMessagesAndKeepsTheNewest8() {
        List<ChatStore.Msg> msgs = new ArrayList<>();
        msgs.add(msg("old", NOW - 49 * HOUR));
        msgs.add(msg("m1", NOW - 47 * HOUR));
        // 'old' at 49 hours is past the age limit and is dropped. m1 at 47 hours is still in
        // range, but the new m1 has the same id, so one message remains.
        List<ChatStore.Msg> out = ChatStore.reduce(msgs, msg("m1", NOW), NOW);
        assertEquals(1, out.size());
        assertEquals("bm1", out.get(0).body);
        // A message already past the limit is not added, even to an empty list.
        assertTrue(ChatStore.reduce(new ArrayList<>(), msg("late", NOW - 49 * HOUR), NOW).isEmpty());

        // Adding m2 to m9 to the one stored message makes nine. The cap of 8 drops the oldest, m1,
        // leaving m2 to m9 in order.
        for (int i = 2; i <= 9; i++) out = ChatStore.reduce(out, msg("m" + i, NOW), NOW);
        assertEquals(8, out.size());
        assertEquals("m2", out.get(0).msgId);
        assertEquals("m9", out.get(7).msgId);
    }

    @Test
    public void chatStorePrunesIdleAndCorruptConversations() {
        ChatStore.ConvData fresh = new ChatStore.ConvData();
        fresh.msgs.add(msg("a", System.currentTimeMillis()));
        ChatStore.save(app(), "tenant:fresh", fresh);
        ChatStore.ConvData idle = new ChatStore.ConvData();
        idle.msgs.add(msg("b", System.currentTimeMillis() - 49 * HOUR));
        ChatStore.save(app(), "tenant:idle", idle);
        // Writes unparsable JSON under a conversation key. load returns an empty conversation, and
        // pruneAll removes that key and the idle one, leaving only the fresh key.
        app().getSharedPreferences("vne_chat_store", Context.MODE_PRIVATE).edit()
                .putString("tenant:corrupt", "{msgs:[").apply();

        assertTrue(ChatStore.load(app(), "tenant:corrupt").msgs.isEmpty());
        ChatStore.pruneAll(app(), System.currentTimeMillis());
        assertEquals("a", ChatStore.load(app(), "tenant:fresh").msgs.get(0).msgId);
        assertEquals(1, app().getSharedPreferences("vne_chat_store", Context.MODE_PRIVATE).getAll().size());
    }

    @Test
    public void callStoreMarkersAgeOutAndTitlesKeepTheirBars() {
        SharedPreferences p = app().getSharedPreferences("vne_call_store", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The stored value has the form time|title, as the r_old entry below shows; a title that
        // itself contains bars must come back whole.
        CallStore.markRung(app(), "a", "Lan | Kế toán");
        assertEquals("Lan | Kế toán", CallStore.title(app(), "a"));
        assertTrue(CallStore.wasRungUnresolved(app(), "a"));
        CallStore.markResolved(app(), "a");
        assertFalse(CallStore.wasRungUnresolved(app(), "a"));

        // A rung marker 121 seconds old and a cancel marker 61 seconds old read as absent, while a
        // 59-second cancel marker still counts. markCancelled also removes the aged r_old entry
        // from storage.
        p.edit().putString("r_old", (now - 121_000) + "|Lan").putString("c_old", Long.toString(now - 61_000))
                .putString("c_new", Long.toString(now - 59_000)).apply();
        assertFalse(CallStore.wasRungUnresolved(app(), "old"));
        assertFalse(CallStore.isCancelled(app(), "old"));
        assertTrue(CallStore.isCancelled(app(), "new"));
        CallStore.markCancelled(app(), "b");
        assertNull(p.getString("r_old", null));
        assertTrue(CallStore.isCancelled(app(), "new"));
    }

    @Test
    public void linksMapSurfacesAndRefuseForeignHostsAndNonUuids() {
        // A full ORIGIN link to /connect/room maps to /connect?canswer=, while a foreign host
        // falls back to /tin-nhan?answer=. An http link or a bad port counts as foreign, and a
        // call id that is not a UUID gives null.
        assertEquals(CallLinks.ORIGIN + "/connect?canswer=" + CALL_ID,
                CallLinks.answerUrl(CALL_ID, CallLinks.ORIGIN + "/connect/room"));
        assertEquals(CallLinks.ORIGIN + "/tin-nhan?answer=" + CALL_ID,
                CallLinks.answerUrl(CALL_ID, "https://evil.example/connect"));
        assertEquals("/tin-nhan", CallLinks.surfacePath("http://app.callhub.example/connect"));
        assertEquals("/tin-nhan", CallLinks.surfacePath("https://app.callhub.example:bad/connect"));
        assertNull(CallLinks.answerUrl("../admin", "/connect"));

        // A surface other than tenant prefixes the path, so 'connect' gives /connect/tin-nhan. A
        // path-like conversation id or an unknown surface gives null, and no reply is attached for
        // an unknown surface.
        assertEquals(CallLinks.ORIGIN + "/connect/tin-nhan?focus=" + CONV_ID, ChatLinks.chatUrl("connect", CONV_ID));
        assertNull(ChatLinks.chatUrl("tenant", "x/../y"));
        assertNull(ChatLinks.messagesUrl("other", CONV_ID));
        assertFalse(ChatNotification.shouldAttachReply(null, "other", CONV_ID));
    }

    @Test
    public void permissionRulesFollowTheApiLevel() {
        // At API 32, (false, true) counts as granted; at 33 both cases with one false flag are
        // refused. fsiAllowed with a false flag is true at 33 and false at 34.
        assertTrue(PermRules.notifGranted(32, false, true));
        assertFalse(PermRules.notifGranted(33, false, true));
        assertFalse(PermRules.notifGranted(33, true, false));
        assertTrue(PermRules.fsiAllowed(33, false));
        assertFalse(PermRules.fsiAllowed(34, false));
    }

    @Test
    public void missedCountersCapAt99AndCountARepeatedCallOnce() {
        // Starting from 98 calls, 'a' brings the count to 99 and a repeat of 'a' returns false. A
        // new id 'b' still returns true, but the count stays at the cap of 99, and a chat already
        // at 99 returns false.
        PermStore.State s = new PermStore.State(98, 99, null);
        assertTrue(PermStore.applyMissedCall(s, "a"));
        assertFalse(PermStore.applyMissedCall(s, "a"));
        assertTrue(PermStore.applyMissedCall(s, "b"));
        assertEquals(99, s.calls);
        assertFalse(PermStore.applyMissedChat(s));

        // Recording the same id twice in storage counts it once, and after clear the same id
        // counts again.
        PermStore.recordMissedCall(app(), "a");
        PermStore.recordMissedCall(app(), "a");
        assertEquals(1, PermStore.snapshot(app()).calls);
        PermStore.clear(app());
        PermStore.recordMissedCall(app(), "a");
        assertEquals(1, PermStore.snapshot(app()).calls);
    }

    @Test
    public void ringGateKeepsTheRingOfTheSameCallOnly() {
        // Only the case with the same id on both sides and the flag true returns false; another
        // id, a null id or a false flag all start a new ring.
        assertFalse(RingGate.shouldStartNewRing("a", true, "a"));
        assertTrue(RingGate.shouldStartNewRing("a", true, "b"));
        assertTrue(RingGate.shouldStartNewRing("a", true, null));
        assertTrue(RingGate.shouldStartNewRing("a", false, "a"));
    }

    @Test
    public void avatarInitialsComeFromEmailsAndNames() {
        // Initials come from the dot-separated parts of an email's local part or from the words of
        // a name, upper-cased. One word gives its first two characters, as 'lan' and '@bob' show,
        // and a blank input gives 'V'.
        assertEquals("JD", AvatarBitmap.initials("j.d@x.vn"));
        assertEquals("12", AvatarBitmap.initials("12@x.vn"));
        assertEquals("NA", AvatarBitmap.initials("  Nguyễn Văn An "));
        assertEquals("LA", AvatarBitmap.initials("lan"));
        assertEquals("@B", AvatarBitmap.initials("@bob"));
        assertEquals("V", AvatarBitmap.initials(" "));
    }

    @Test
    public void ringPushesUpTo5MinutesOldOrWithoutATimeStillRing() {
        background();
        Map<String, String> data = new HashMap<>(Map.of("type", "call", "callId", "a", "title", "Lan"));
        // A push 2 seconds inside the 5-minute limit still rings. An unparsable sentAt is treated
        // as having no time, so that push rings too.
        data.put("sentAt", Long.toString(System.currentTimeMillis() - 5 * 60 * 1000 + 2000));
        push(data);
        assertNotNull(shadowOf(app()).getNextStartedService());
        data.put("callId", "b");
        data.put("sentAt", "yesterday");
        push(data);
        assertNotNull(shadowOf(app()).getNextStartedService());
    }
}
