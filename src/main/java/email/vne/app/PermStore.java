package email.vne.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

/** Persists missed-call and missed-chat counters. */
final class PermStore {
    private static final String PREFS = "vne_perm_gate";
    private static final String KEY_CALLS = "missed_calls";
    private static final String KEY_CHATS = "missed_chats";
    private static final String KEY_LAST_CALL = "last_missed_call_id";

    /** Upper bound for the counters. */
    static final int CAP = 99;

    /** A snapshot of the counters, carrying the last-recorded missed-call id for the double-count guard. */
    static final class State {
        int calls;
        int chats;
        String lastCallId;
        State(int calls, int chats, String lastCallId) {
            this.calls = calls; this.chats = chats; this.lastCallId = lastCallId;
        }
    }

    /** Pure: a missed call counts only if its id is new; increment-and-cap. No prefs. */
    static boolean applyMissedCall(State s, String callId) {
        // Objects.equals makes a null id match a stored null, so two null-id calls in a row count
        // once.
        if (Objects.equals(callId, s.lastCallId)) return false;
        s.lastCallId = callId;
        // At CAP the count stays at 99, but the id is still recorded and true is returned, so
        // prefs are written again.
        if (s.calls < CAP) s.calls++;
        return true;
    }

    /** Pure: increment-and-cap a missed chat. No prefs. */
    static boolean applyMissedChat(State s) {
        // Returns false at the cap, so the caller skips the write.
        if (s.chats >= CAP) return false;
        s.chats++;
        return true;
    }

    private PermStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static State load(SharedPreferences p) {
        return new State(p.getInt(KEY_CALLS, 0), p.getInt(KEY_CHATS, 0), p.getString(KEY_LAST_CALL, null));
    }

    /**
     * Record a missed call by case id. A repeat of the last recorded id is not counted again;
     * a distinct id always counts.
     */
    static void recordMissedCall(Context ctx, String callId) {
        SharedPreferences p = prefs(ctx);
        State s = load(p);
        if (!applyMissedCall(s, callId)) return;
        SharedPreferences.Editor e = p.edit().putInt(KEY_CALLS, s.calls);
        // A null id removes the key so that load reads it back as null.
        if (s.lastCallId == null) e.remove(KEY_LAST_CALL); else e.putString(KEY_LAST_CALL, s.lastCallId);
        e.apply();
    }

    static void recordMissedChat(Context ctx) {
        SharedPreferences p = prefs(ctx);
        State s = load(p);
        if (!applyMissedChat(s)) return;
        p.edit().putInt(KEY_CHATS, s.chats).apply();
    }

    static State snapshot(Context ctx) {
        return load(prefs(ctx));
    }

    static void clear(Context ctx) {
        // Clearing the last id too means the next missed call counts, even if it repeats the
        // previous id.
        prefs(ctx).edit().remove(KEY_CALLS).remove(KEY_CHATS).remove(KEY_LAST_CALL).apply();
    }
}
