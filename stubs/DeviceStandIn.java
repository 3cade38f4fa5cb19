/*
 * Stand-in for a device, which can't be had here; it is the README's start command. Under
 * Robolectric, the app's host in this project, it starts the backend stand-in, points the app's
 * first_open_url setting at it, installs the APK named by -Dapk when one is given (else the
 * build's resource APK stays), opens the launcher activity and waits for the report's outcome,
 * printing the app's log lines. `mvn test` compiles it but doesn't run it.
 */
import android.app.Application;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ru.quaravan.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceStandIn {
    @Test
    public void opensTheApp() throws Exception {
        ShadowLog.stream = System.out;
        HttpServer backend = BackendStandIn.start();
        Application application = RuntimeEnvironment.getApplication();
        application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE)
                .edit().putString("first_open_url", "http://127.0.0.1:"
                        + backend.getAddress().getPort() + BackendStandIn.PATH).commit();
        if (System.getProperty("apk") != null) {
            application.getApplicationInfo().sourceDir = System.getProperty("apk");
        }
        Robolectric.buildActivity(MainActivity.class).create();
        try {
            for (int tries = 0; tries < 600; tries++) {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuaravanAttribution")) {
                    if (item.msg.contains("duration_ms")) {
                        return;
                    }
                }
                Thread.sleep(50);
            }
            throw new AssertionError("no outcome within 30 s");
        } finally {
            backend.stop(0);
        }
    }
}
