package email.vne.app;

import static email.vne.app.TestHost.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartLoadsTheAppWithItsPlugins() {
        ActivityController<MainActivity> c = launch();
        MainActivity activity = c.get();
        assertEquals(CallLinks.ORIGIN, loadedUrl(activity));
        assertNotNull(activity.getBridge().getPlugin("PermGate"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
    }
}
