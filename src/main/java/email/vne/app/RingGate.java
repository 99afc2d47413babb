package email.vne.app;

/** Pure decision: should RingService (re)start the ring for this intent? No Android deps. */
final class RingGate {
    private RingGate() {}

    /**
     * Start ringing unless a ring is already active for the SAME case. onStartCommand fires on
     * every delivery; a re-fire for the same case while already ringing must not stack a second
     * ring loop. Different-case-while-ringing is handled by dismiss-old-then-start-new.
     */
    static boolean shouldStartNewRing(String activeCallId, boolean ringing, String intentCallId) {
        // While ringing "a": an intent for "a" gives false, and one for "b" or null gives true.
        // When not ringing, the result is always true.
        return !ringing || intentCallId == null || !intentCallId.equals(activeCallId);
    }
}
