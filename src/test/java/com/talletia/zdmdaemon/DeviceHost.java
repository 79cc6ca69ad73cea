package com.talletia.zdmdaemon;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.talletia.zdmdaemon.redbend.Fota;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in its host from the command line. Robolectric loads the app from its
 * manifest, delivers the broadcasts and records what the app asks of the device; this class does
 * the host's one other part, running the services that the app starts. Its name is outside
 * surefire's test patterns, so only -Dtest=DeviceHost runs it (see the README). The tests use
 * deliver() as their host too.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceHost {

    /** Sends the broadcast through the application, then runs each service that the app started. */
    static void deliver(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            String name = app.getPackageManager().resolveService(service, 0).serviceInfo.name;
            Robolectric.buildService(Class.forName(name).asSubclass(Service.class), service)
                    .create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.out;
        List<String> actions = Arrays.asList(System.getProperty("broadcasts", "").split(","));
        for (String action : actions) {
            Intent intent = new Intent(action);
            if ("android.intent.action.RECOVERY_REBOOT".equals(action)) {
                intent.putExtra(ZdmDaemon.DELTA_FILE, System.getProperty("delta"));
                intent.putExtra(Fota.UpdateTypeName,
                        Integer.parseInt(System.getProperty("updateType", "" + Fota.DefaultValue)));
            }
            System.out.println("host: broadcast " + action);
            deliver(intent);
            shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        }
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        System.out.println("host: reboot reasons " + shadowOf(pm).getRebootReasons());
        System.out.println("host: background processes killed for " + shadowOf(am).getBackgroundPackage());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (!actions.contains(sent.getAction())) {
                System.out.println("host: broadcast sent " + sent.getAction() + " statusCode="
                        + sent.getStringExtra("statusCode"));
            }
        }
    }
}
