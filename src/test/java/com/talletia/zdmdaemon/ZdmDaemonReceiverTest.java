/*
 * Drives ZdmDaemonReceiver through DeviceHost.deliver with KILL_ZDMAPP, RECOVERY_REBOOT and
 * BOOT_COMPLETED broadcasts. It then checks what the app left behind: the recovery command, the
 * shadows' reboot reasons and killed package, files under /cache/fota, preferences and GOTA_CODE
 * reports. A RECOVERY_REBOOT sets a flag that a later BOOT_COMPLETED reads, so tests deliver them
 * in that order. The static file helpers are shared with the other test classes.
 */
package com.talletia.zdmdaemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;

import com.talletia.zdmdaemon.redbend.Fota;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZdmDaemonReceiverTest {
    /**
     * Four zero bytes and a newline: the content the tests expect in a reset status file.
     */
    static final String ZEROS = "\0\0\0\0\n";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Makes each directory and deletes the files in it. */
    public static void empty(String... dirs) {
        for (String dir : dirs) {
            new File(dir).mkdirs();
            // Only the files directly inside are deleted, and the directory stays so that the code
            // under test can write into it.
            for (File file : new File(dir).listFiles()) file.delete();
        }
    }

    public static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    public static void write(String path, String text) throws Exception {
        Files.write(new File(path).toPath(), text.getBytes());
    }

    @Before
    public void emptyDirectories() {
        empty("/cache/fota", "/cache/recovery", "/data/dm/delta");
    }

    /**
     * A null delta or the default type leaves that extra out, so the receiver uses its own
     * default, which the tests show is --update_package=/cache/update.zip.
     */
    private Intent recoveryReboot(String delta, int updateType) {
        Intent intent = new Intent("android.intent.action.RECOVERY_REBOOT");
        if (delta != null) intent.putExtra(ZdmDaemon.DELTA_FILE, delta);
        if (updateType != Fota.DefaultValue) intent.putExtra(Fota.UpdateTypeName, updateType);
        return intent;
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences(ZdmDaemonReceiver.KEY_ZDM_DAEMON_PREFERENCES, 0);
    }

    private List<String> rebootReasons() {
        return shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getRebootReasons();
    }

    /**
     * Gathers statusCode from every GOTA_CODE broadcast in the order sent. This lets tests check
     * the sequence of reports across several boots, and it skips the broadcasts the tests
     * themselves delivered.
     */
    private List<String> reportedStatusCodes() {
        List<String> codes = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.talletia.zdm.GOTA_CODE".equals(sent.getAction())) codes.add(sent.getStringExtra("statusCode"));
        }
        return codes;
    }

    @Test
    public void killZdmAppBroadcastKillsTheDeviceManagementApp() throws Exception {
        DeviceHost.deliver(new Intent("android.intent.action.KILL_ZDMAPP"));

        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric records the package passed to killBackgroundProcesses.
        assertEquals("com.talletia.zdm", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void recoveryRebootWritesTheCommandAndRebootsIntoRecovery() throws Exception {
        DeviceHost.deliver(recoveryReboot("--update_package=/cache/u.zip", Fota.DefaultValue));

        assertEquals("--update_package=/cache/u.zip\n", read("/cache/recovery/command"));
        assertEquals(Arrays.asList("recovery"), rebootReasons());
        assertEquals(ZEROS, read("/cache/fota/error_code"));
        // CONF_KEY_REPORT marks that a result is due after the next boot.
        assertTrue(settings().getBoolean(ZdmDaemonReceiver.CONF_KEY_REPORT, false));

        DeviceHost.deliver(recoveryReboot(null, Fota.DefaultValue));
        assertEquals("--update_package=/cache/update.zip\n", read("/cache/recovery/command"));
    }

    @Test
    public void redbendUpdateRebootsIntoRecovery100msLater() throws Exception {
        DeviceHost.deliver(recoveryReboot("--update_package=/cache/u.zip", 3));

        // With type 3 the reboot is posted to the main looper, so nothing is recorded until the
        // clock advances 100 ms.
        assertEquals(0, rebootReasons().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("recovery"), rebootReasons());
        assertEquals("--update_package=/cache/u.zip\n", read("/cache/recovery/command"));
        assertEquals("\3\0\0\0\n", read("/cache/fota/update_type"));
        assertTrue(settings().getBoolean(ZdmDaemonReceiver.CONF_KEY_FORREDBEND, false));

        DeviceHost.deliver(recoveryReboot(null, 3));
        assertEquals("--update_package=/cache/update.zip\n", read("/cache/recovery/command"));
    }

    @Test
    public void bootAfterRequestReportsTheErrorCode() throws Exception {
        DeviceHost.deliver(recoveryReboot(null, Fota.DefaultValue));
        // Written between the request and the boot, so the report reflects this content instead of
        // the zeros the request wrote.
        write("/cache/fota/error_code", "\0\0ZZ\n");
        DeviceHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(Arrays.asList("Successful"), reportedStatusCodes());
        // After reporting, the flag is cleared and error_code goes back to zeros.
        assertFalse(settings().getBoolean(ZdmDaemonReceiver.CONF_KEY_REPORT, true));
        assertEquals(ZEROS, read("/cache/fota/error_code"));

        // Nothing is written this time, so the reset zeros are reported, as Dismatch.
        DeviceHost.deliver(recoveryReboot(null, Fota.DefaultValue));
        DeviceHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("Successful", "Dismatch"), reportedStatusCodes());
    }

    @Test
    public void bootAfterRedbendRequestReportsBothResultFilesAndDeletesTheDeltas() throws Exception {
        DeviceHost.deliver(recoveryReboot("--update_package=/cache/u.zip", 3));
        write("/cache/fota/ap_update_succed", "\2\0ZZ");
        write("/cache/fota/bp_update_succed", "\3\0ZZ");
        write(Fota.bootFileStr, "boot");
        write(Fota.systeFileStr, "system");
        // With the Redbend flag set, the report depends on both ap_update_succed and
        // bp_update_succed. The first pair gives Successful, and the second pair, with equal
        // contents, gives Dismatch.
        DeviceHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(Arrays.asList("Successful"), reportedStatusCodes());
        assertFalse(new File(Fota.bootFileStr).exists());
        assertFalse(new File(Fota.systeFileStr).exists());

        DeviceHost.deliver(recoveryReboot("--update_package=/cache/u.zip", 3));
        write("/cache/fota/ap_update_succed", "\2\0ZZ");
        write("/cache/fota/bp_update_succed", "\2\0ZZ");
        DeviceHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("Successful", "Dismatch"), reportedStatusCodes());

        // Successful here shows that this plain request is judged by error_code, not by the ap and
        // bp files from the last cycle, which alone gave Dismatch.
        DeviceHost.deliver(recoveryReboot(null, Fota.DefaultValue));
        write("/cache/fota/error_code", "\0\0ZZ\n");
        DeviceHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(Arrays.asList("Successful", "Dismatch", "Successful"), reportedStatusCodes());
    }

    @Test
    public void bootWithoutRequestReportsNothing() throws Exception {
        DeviceHost.deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // With no earlier request the report flag is unset, so no GOTA_CODE broadcast is sent.
        assertEquals(0, reportedStatusCodes().size());
    }
}
