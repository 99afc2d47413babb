package email.vne.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Small marker store for calls: whether a call was rung and with what title, and whether it
 * was resolved, cancelled or already shown as missed. String entries older than 2 minutes
 * are pruned whenever a ring or cancellation is recorded.
 */
final class CallStore {

    private static final String PREFS = "vne_call_store";
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final long KEEP_MS = 2 * 60 * 1000L;
    // How long a cancellation marker counts.
    private static final long TOMBSTONE_MS = 60 * 1000L;

    private CallStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Marks {@code callId} as rung, stored as "timestamp|title". */
    static void markRung(Context context, String callId, String title) {
        if (callId == null) {
            return;
        }
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor ed = p.edit();
        // Prune runs before the put because a remove queued on the same editor after the put would
        // drop the new entry. Both changes go out in one apply.
        prune(p, ed);
        // A title containing '|' survives, because title() splits at the first bar.
        ed.putString("r_" + callId, now() + "|" + (title == null ? "" : title));
        ed.apply();
    }

    /** Marks a call as resolved. */
    static void markResolved(Context context, String callId) {
        if (callId == null) {
            return;
        }
        prefs(context).edit().putString("x_" + callId, Long.toString(now())).apply();
    }

    /** True while the call was rung within the last 2 minutes and nothing resolved it yet. */
    static boolean wasRungUnresolved(Context context, String callId) {
        if (callId == null) {
            return false;
        }
        SharedPreferences p = prefs(context);
        String stored = p.getString("r_" + callId, null);
        // The ring must be fresh, but a resolved marker of any age blocks the result.
        return stored != null && fresh(stored) && p.getString("x_" + callId, null) == null;
    }

    /** The title stored with the ring, or null when none is recorded. */
    static String title(Context context, String callId) {
        if (callId == null) {
            return null;
        }
        String stored = prefs(context).getString("r_" + callId, null);
        if (stored == null) {
            return null;
        }
        int bar = stored.indexOf('|');
        // An empty stored title comes back as "", not null.
        return bar < 0 ? null : stored.substring(bar + 1);
    }

    /**
     * Marks a call as cancelled.
     */
    static void markCancelled(Context context, String callId) {
        if (callId == null) {
            return;
        }
        SharedPreferences p = prefs(context);
        SharedPreferences.Editor ed = p.edit();
        prune(p, ed);
        ed.putString("c_" + callId, Long.toString(now()));
        ed.apply();
    }

    /** True while a cancellation for {@code callId} is at most one minute old. */
    static boolean isCancelled(Context context, String callId) {
        if (callId == null) {
            return false;
        }
        String stored = prefs(context).getString("c_" + callId, null);
        // This uses 60 s while prune keeps entries for 120 s, so a stored marker can stop counting
        // before it is deleted.
        return stored != null && (now() - ts(stored)) <= TOMBSTONE_MS;
    }

    /** Marks that the "Missed call" notification was already shown for this call. */
    static void markMissed(Context context, String callId) {
        if (callId == null) {
            return;
        }
        prefs(context).edit().putString("m_" + callId, Long.toString(now())).apply();
    }

    /** True while a missed marker for this call is stored. */
    static boolean hasMissed(Context context, String callId) {
        if (callId == null) {
            return false;
        }
        // Age is ignored here. The marker lasts until a later markRung or markCancelled prunes it
        // after 2 minutes.
        return prefs(context).getString("m_" + callId, null) != null;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static long ts(String stored) {
        if (stored == null) {
            return 0L;
        }
        int bar = stored.indexOf('|');
        try {
            return Long.parseLong(bar < 0 ? stored : stored.substring(0, bar));
        } catch (NumberFormatException e) {
            // An unparseable timestamp reads as 0, so fresh() returns false and prune removes the
            // entry.
            return 0L;
        }
    }

    private static boolean fresh(String stored) {
        return (now() - ts(stored)) <= KEEP_MS;
    }

    private static void prune(SharedPreferences p, SharedPreferences.Editor ed) {
        // With now = 1000000, the cutoff is 880000; entries stamped earlier are removed.
        long cutoff = now() - KEEP_MS;
        for (Map.Entry<String, ?> e : p.getAll().entrySet()) {
            Object value = e.getValue();
            // This covers every string key in the file (r_, x_, c_ and m_), not only ring entries.
            if (value instanceof String && ts((String) value) < cutoff) {
                ed.remove(e.getKey());
            }
        }
    }
}
