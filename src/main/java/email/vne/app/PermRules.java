package email.vne.app;

/** Pure permission rules, free of Android dependencies. */
final class PermRules {

    private PermRules() {}

    /**
     * Whether notifications will actually display: runtime grant (API 33+) AND app-level
     * enabled. An app-level "off" switch silences even a granted permission.
     */
    static boolean notifGranted(int apiInt, boolean permitted, boolean enabled) {
        // Below 33 only the app-level switch counts: (32, false, true) gives true, and (33, true,
        // false) gives false.
        return apiInt < 33 ? enabled : (permitted && enabled);
    }

    /**
     * Whether full-screen call ringing is allowed. Before Android 14 it is always allowed;
     * from Android 14 on it depends on whether the full-screen intent grant is held.
     */
    static boolean fsiAllowed(int apiInt, boolean granted) {
        // The granted flag is ignored below 34.
        return apiInt < 34 ? true : granted;
    }
}
